/*
 * Hibernate post-update listener that runs right after the update rather than at commit, and
 * forwards the event to the post interceptors in the current request context unless a skip flag is
 * set.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

public class EntityPostUpdateEventListener implements PostUpdateEventListener {
	
	@Override
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		return false;
	}
	
	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// Either flag stops dispatch: isSkipListener is checked here and isSkipInterceptor inside
		// interceptor.
		if (EntityIntegrator.isSkipListener()) return;
		this.interceptor(event);
	}
	
	private void interceptor(PostUpdateEvent event) {
		if (EntityIntegrator.isSkipInterceptor()) return;
		@SuppressWarnings("unchecked")
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>)RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors){
				// Other interceptor kinds in the shared list are ignored, and calls follow list
				// order.
				if (interceptor instanceof EntityPostInterceptor) {
					((EntityPostInterceptor)interceptor).onPostUpdate(event);
				}
			}
		}
	}

}
