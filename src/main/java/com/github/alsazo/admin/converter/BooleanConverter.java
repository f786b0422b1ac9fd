/*
 * Converts the first text argument into a boxed Boolean. Only the wrapper class is accepted as a
 * target, so blank input can stay null.
 */
package com.github.alsazo.admin.converter;

public class BooleanConverter extends TypeConverter {
	
	public BooleanConverter() {
		super();
	}
	
	public BooleanConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		Boolean result = null;
		// Blank or missing input leaves null rather than false. Otherwise "0" or "false" in any
		// case gives FALSE, and any other text gives TRUE.
		if(!val.isEmpty()) {
			result = new Boolean(!("0".equals(val) || "false".equalsIgnoreCase(val)));
		}
		return result;
	}
	
	@Override
	public boolean isSupported(Class<?> type) {
		return !type.isPrimitive() && Boolean.class.isAssignableFrom(type);
	}
	
}
