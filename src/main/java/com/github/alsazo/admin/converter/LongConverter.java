/*
 * Parses the first trimmed text argument into a primitive long, which is returned boxed as a Long.
 */
package com.github.alsazo.admin.converter;

public class LongConverter extends TypeConverter {
	
	public LongConverter() {
		super();
	}
	
	public LongConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		// Blank or missing input gives 0L rather than null. Decimal text or values beyond the long
		// range make parseLong throw NumberFormatException.
		long result = 0;
		if(!val.isEmpty()) {
			result = Long.parseLong(val);
		}
		return result;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return type.isPrimitive() && long.class.isAssignableFrom(type);
	}

}
