/*
 * Callbacks run after an entity is deleted, inserted, updated or loaded; the load callback is
 * dispatched without the skip flags that the other three listeners check.
 */
package com.github.alsazo.entity.interceptor;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostUpdateEvent;

public interface EntityPostInterceptor extends EntityInterceptor {

	void onPostDelete(PostDeleteEvent event);
	
	void onPostInsert(PostInsertEvent event);
	
	void onPostLoad(PostLoadEvent event);
	
	void onPostUpdate(PostUpdateEvent event);
	
}
