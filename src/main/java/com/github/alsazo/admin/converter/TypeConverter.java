/*
 * Base of the text-to-value converters. of walks the fixed list and picks the first converter
 * whose isSupported accepts the class. It then returns a fresh instance of that converter's class
 * bound to the given type, so every subclass needs a public constructor taking a Class.
 */
package com.github.alsazo.admin.converter;

import java.util.Arrays;
import java.util.List;

public abstract class TypeConverter {
	
	// The converters TypeConverter.of chooses from, in this order
	private static final List<TypeConverter> CONVERTERS = Arrays.asList(
		new BoolConverter(), new BooleanConverter(), new CharacterConverter(), new CollectionConverter(), 
		new DateConverter(), new DoubleConverter(), new FloatConverter(), new IntegerConverter(), 
		new LocalDateConverter(), new LocalDateTimeConverter(), new LocalTimeConverter(), 
		new LongConverter(), new NumberConverter(), new StringConverter()
	);
	
	protected Class<?> type;
	
	public TypeConverter() {
	}
	
	public TypeConverter(Class<?> type) {
		this.type = type;
	}
	
	/**
	 * Converts text to the type
	 * @param args args[0] the text, args[1] an optional format
	 */
	public abstract Object convert(String... args) throws Exception;
	
	public abstract boolean isSupported(Class<?> type);
	
	public static TypeConverter of(Class<?> type) {
		for (TypeConverter converter : CONVERTERS) {
			if (converter.isSupported(type)) {
				try {
					// A converter without a public (Class) constructor makes of throw a
					// RuntimeException that wraps the reflection error.
					return converter.getClass().getConstructor(Class.class).newInstance(type);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		// No registered converter supports the class.
		return null;
	}
	
}
