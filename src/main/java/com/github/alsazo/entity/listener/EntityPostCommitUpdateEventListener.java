/*
 * Hibernate post-commit update listener: after the transaction commits, it forwards the event to
 * the interceptors in the current request context that implement the post-commit interface, and
 * when the commit fails it forwards the event to their failure hook instead.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostCommitInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

public class EntityPostCommitUpdateEventListener implements PostCommitUpdateEventListener {

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		RequestContext context = RequestContext.currentContext();
		@SuppressWarnings("unchecked")
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>)context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		// A missing list means no interceptor runs, and no skip flag is consulted.
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors){
				if (interceptor instanceof EntityPostCommitInterceptor) {
					((EntityPostCommitInterceptor)interceptor).onPostUpdate(event);
				}
			}
		}		
	}

	/**
	 * Returning true for every persister registers this listener for post-commit handling of all
	 * entities.
	 */
	@Override
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		return true;
	}

	@Override
	public void onPostUpdateCommitFailed(PostUpdateEvent event) {
		RequestContext context = RequestContext.currentContext();
		@SuppressWarnings("unchecked")
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>)context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		// Uses the same lookup and type filter as onPostUpdate, so both hooks reach the same
		// interceptors.
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors){
				if (interceptor instanceof EntityPostCommitInterceptor) {
					((EntityPostCommitInterceptor)interceptor).onPostUpdateCommitFailed(event);
				}
			}
		}		
	}

}
