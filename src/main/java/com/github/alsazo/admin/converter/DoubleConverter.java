/*
 * Parses the first trimmed text argument into a primitive double, which is returned boxed as a
 * Double.
 */
package com.github.alsazo.admin.converter;

public class DoubleConverter extends TypeConverter {
	
	public DoubleConverter() {
		super();
	}
	
	public DoubleConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}

	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		// Blank or missing input gives 0.0 rather than null, since the primitive target cannot
		// hold null. Malformed text, such as "1,5", makes parseDouble throw NumberFormatException.
		double result = 0;
		if(!val.isEmpty()) {
			result = Double.parseDouble(val);
		}
		return result;
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return type.isPrimitive() && double.class.isAssignableFrom(type);
	}

}
