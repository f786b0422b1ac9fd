/*
 * Callbacks for the post-commit listeners: each entity change has one method called after the
 * commit succeeds and a CommitFailed method called when the commit fails.
 */
package com.github.alsazo.entity.interceptor;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;

public interface EntityPostCommitInterceptor extends EntityInterceptor {

	void onPostDelete(PostDeleteEvent event);
	
	void onPostDeleteCommitFailed(PostDeleteEvent event);
	
	void onPostInsert(PostInsertEvent event);
	
	void onPostInsertCommitFailed(PostInsertEvent event);
	
	void onPostUpdate(PostUpdateEvent event);
	
	void onPostUpdateCommitFailed(PostUpdateEvent event);
	
}
