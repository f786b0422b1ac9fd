/*
 * Forwards Hibernate pre-load events to each EntityPreInterceptor in the current request's
 * interceptor list, in list order.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;

import java.util.List;

import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;

public class EntityPreLoadEventListener implements PreLoadEventListener {
	
	@SuppressWarnings("unchecked")
	@Override
	public void onPreLoad(PreLoadEvent event) {
		RequestContext context = RequestContext.currentContext();
		// No skip flag is consulted here, so these interceptors also run for loads made while the
		// other listeners have a flag set.
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPreInterceptor) {
					((EntityPreInterceptor) interceptor).onPreLoad(event);
				}
			}
		}
	}

}
