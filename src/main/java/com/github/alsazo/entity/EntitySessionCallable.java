/*
 * Callback that runs work against a Hibernate Session and returns a value.
 */
package com.github.alsazo.entity;

import org.hibernate.Session;

public interface EntitySessionCallable<V> {

	V call(Session session) throws Exception;
	
}
