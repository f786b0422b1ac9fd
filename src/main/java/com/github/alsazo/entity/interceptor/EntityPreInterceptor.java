/*
 * Callbacks run before an entity is deleted, loaded, updated or inserted, plus a per-thread flag
 * that an implementation can raise to mark that work should not continue.
 */
package com.github.alsazo.entity.interceptor;

import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreUpdateEvent;

public interface EntityPreInterceptor extends EntityInterceptor {

	/**
	 * Inheritable, so threads created after the flag is set copy its value.
	 */
	static final ThreadLocal<Boolean> NOT_CONTINUE = new InheritableThreadLocal<>();
	static void setNotContinue() {
		NOT_CONTINUE.set(Boolean.TRUE);
	}
	/**
	 * An unset flag reads as null, which gives false.
	 */
	static boolean isNotContinue() {
		Boolean b = NOT_CONTINUE.get();
		return Boolean.TRUE.equals(b);
	}
	static void removeNotContinue() {
		NOT_CONTINUE.remove();
	}
	
	
	void onPreDelete(PreDeleteEvent event);
	
	void onPreLoad(PreLoadEvent event);
	
	void onPreUpdate(PreUpdateEvent event);
	
	void onPreInsert(PreInsertEvent event);
	
}
