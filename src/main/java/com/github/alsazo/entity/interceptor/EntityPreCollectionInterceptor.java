/*
 * Callbacks run before a collection is updated, recreated or removed; each pre-collection listener
 * calls the matching method on every registered interceptor of this type.
 */
package com.github.alsazo.entity.interceptor;

import org.hibernate.event.spi.PreCollectionRecreateEvent;
import org.hibernate.event.spi.PreCollectionRemoveEvent;
import org.hibernate.event.spi.PreCollectionUpdateEvent;

public interface EntityPreCollectionInterceptor extends EntityInterceptor {

	void onPreUpdateCollection(PreCollectionUpdateEvent event);
	
	void onPreRecreateCollection(PreCollectionRecreateEvent event);
	
	void onPreRemoveCollection(PreCollectionRemoveEvent event);
	
}
