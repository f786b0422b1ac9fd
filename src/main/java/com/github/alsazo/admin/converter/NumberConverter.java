/*
 * Builds a value of the configured Number subclass by calling that class's String constructor
 * through reflection.
 */
package com.github.alsazo.admin.converter;

public class NumberConverter extends TypeConverter {
	
	public NumberConverter() {
		super();
	}
	
	public NumberConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		String val = args.length == 0 ? "" : args[0].trim();
		if(val.isEmpty()) {
			return null;
		}
		// Given BigDecimal and "1.50", this returns new BigDecimal("1.50"). Parse errors arrive
		// wrapped in InvocationTargetException, and a class without a public String constructor
		// throws NoSuchMethodException.
		return this.type.getConstructor(String.class).newInstance(val);
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

}
