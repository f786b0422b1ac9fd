/*
 * Converts the first text argument into a primitive boolean. Only the primitive boolean class is
 * accepted as a target.
 */
package com.github.alsazo.admin.converter;

public class BoolConverter extends TypeConverter {
	
	public BoolConverter() {
		super();
	}
	
	public BoolConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		boolean result = false;
		if(!val.isEmpty()) {
			// After trimming, only "0" or "false" in any case gives false, as does a blank or
			// missing argument. Any other text, such as "no", gives true.
			if (!("0".equals(val) || "false".equalsIgnoreCase(val))) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean isSupported(Class<?> type) {
		return type.isPrimitive() && boolean.class.isAssignableFrom(type);
	}
	
}
