/*
 * Parses the first trimmed text argument into a primitive float, which is returned boxed as a
 * Float.
 */
package com.github.alsazo.admin.converter;

public class FloatConverter extends TypeConverter {
	
	public FloatConverter() {
		super();
	}
	
	public FloatConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		// Blank or missing input gives 0.0f instead of null. Unparsable text makes parseFloat
		// throw NumberFormatException.
		float result = 0;
		if(!val.isEmpty()) {
			result = Float.parseFloat(val);
		}
		return result;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return type.isPrimitive() && float.class.isAssignableFrom(type);
	}

}
