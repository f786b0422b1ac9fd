/*
 * Parses the first trimmed text argument into a primitive int, which is returned boxed as an
 * Integer.
 */
package com.github.alsazo.admin.converter;

public class IntegerConverter extends TypeConverter {
	
	public IntegerConverter() {
		super();
	}
	
	public IntegerConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		// Blank or missing input gives 0. Text such as "3.5", or "3000000000", which overflows
		// int, makes parseInt throw NumberFormatException.
		int result = 0;
		if(!val.isEmpty()) {
			result = Integer.parseInt(val);
		}
		return result;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return type.isPrimitive() && int.class.isAssignableFrom(type);
	}

}
