/*
 * Forwards Hibernate's pre-recreate-collection event to the interceptors stored in the current
 * request context, calling only those that implement the pre-collection interface, in list order.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreCollectionInterceptor;

import java.util.List;

import org.hibernate.event.spi.PreCollectionRecreateEvent;
import org.hibernate.event.spi.PreCollectionRecreateEventListener;

public class EntityPreCollectionRecreateEventListener implements PreCollectionRecreateEventListener {

	@Override
	public void onPreRecreateCollection(PreCollectionRecreateEvent event) {
		RequestContext context = RequestContext.currentContext();
		@SuppressWarnings("unchecked")
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>)context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		// Without a stored list the event is ignored; no skip flag is checked here.
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors){
				// An exception from one interceptor propagates and stops the rest.
				if (interceptor instanceof EntityPreCollectionInterceptor) {
					((EntityPreCollectionInterceptor)interceptor).onPreRecreateCollection(event);
				}
			}
		}
	}

}
