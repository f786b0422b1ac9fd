/*
 * Hibernate post-load listener that forwards each load event to the post interceptors stored in
 * the current request context, in list order.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;

public class EntityPostLoadEventListener implements PostLoadEventListener {

	@Override
	public void onPostLoad(PostLoadEvent event) {
		// Unlike the delete, insert and update listeners, this one checks no skip flag, so loads
		// reach the interceptors even while skipping is requested.
		RequestContext context = RequestContext.currentContext();
		@SuppressWarnings("unchecked")
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>)context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors){
				if (interceptor instanceof EntityPostInterceptor) {
					((EntityPostInterceptor)interceptor).onPostLoad(event);
				}
			}
		}
	}

}
