/*
 * Declares a converter for EntityBase and its subclasses. Its convert returns null whatever
 * arguments it gets.
 */
package com.github.alsazo.admin.converter;

import com.github.alsazo.entity.EntityBase;

public class EntityConverter extends TypeConverter {
	
	public EntityConverter() {
		super();
	}
	
	public EntityConverter(Class<?> type) {
		super(type);
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		return null;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return EntityBase.class.isAssignableFrom(type);
	}

}
