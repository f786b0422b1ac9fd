/*
 * Callbacks run after a collection is recreated, removed or updated; the post-collection listeners
 * call them, in list order and with no skip check, on each registered interceptor that implements
 * this interface.
 */
package com.github.alsazo.entity.interceptor;

import org.hibernate.event.spi.PostCollectionRecreateEvent;
import org.hibernate.event.spi.PostCollectionRemoveEvent;
import org.hibernate.event.spi.PostCollectionUpdateEvent;

public interface EntityPostCollectionInterceptor extends EntityInterceptor {

	void onPostRecreateCollection(PostCollectionRecreateEvent event);
	
	void onPostRemoveCollection(PostCollectionRemoveEvent event);
	
	void onPostUpdateCollection(PostCollectionUpdateEvent event);
	
}
