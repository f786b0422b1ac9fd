/*
 * Returns the first text argument unchanged, or null when no argument is given.
 */
package com.github.alsazo.admin.converter;

public class StringConverter extends TypeConverter {
	
	public StringConverter() {
		super();
	}
	
	public StringConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}

	@Override
	public Object convert(String... args) throws Exception {
		// No trimming is done, so leading and trailing spaces are kept, unlike in the numeric and
		// date converters.
		return args.length == 0 ? null : args[0];
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return String.class.isAssignableFrom(type);
	}

}
