/*
 * Declares a converter for Collection target types. Its convert returns null whatever arguments it
 * gets.
 */
package com.github.alsazo.admin.converter;

import java.util.Collection;

public class CollectionConverter extends TypeConverter {

 	public CollectionConverter() {
 		super();
 	}
 	
 	public CollectionConverter(Class<?> type) {
 		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
 	}
	
	@Override
	public Object convert(String... args) throws Exception {
		return null;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		// Matches Collection itself and any class assignable to it, such as ArrayList or HashSet.
		return Collection.class.isAssignableFrom(type);
	}

}
