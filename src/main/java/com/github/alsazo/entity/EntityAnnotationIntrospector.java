/*
 * Extends Jackson's default introspection so that two members count as ignored. One is
 * getHibernateLazyInitializer on any EntityBase subclass. The other is isPersistent on Panache
 * entities, checked only when PanacheEntityBase could be loaded. Every other member falls through
 * to the standard annotation rules.
 */
package com.github.alsazo.entity;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class EntityAnnotationIntrospector extends JacksonAnnotationIntrospector {

	// Resolved at runtime, null when Quarkus Panache is not on the classpath
	private static final Class<?> panache_entity_base;
	static {
		Class<?> _panache_entity_base;
		try {
			// Any exception while loading leaves the field null, which turns off the second check.
			_panache_entity_base = Class.forName("io.quarkus.hibernate.orm.panache.PanacheEntityBase");
		} catch(Exception e) {
			_panache_entity_base = null;
		}
		panache_entity_base = _panache_entity_base;
	}
	
	@Override
	public boolean hasIgnoreMarker(final AnnotatedMember m) {
		if (
				EntityBase.class.isAssignableFrom(m.getDeclaringClass())
				&& "getHibernateLazyInitializer".equals(m.getName())
		) {
			return true;
		}
		if (
				panache_entity_base != null
				&& panache_entity_base.isAssignableFrom(m.getDeclaringClass())
				&& "isPersistent".equals(m.getName())
		) {
			return true;
		}
		return super.hasIgnoreMarker(m);
	}

}
