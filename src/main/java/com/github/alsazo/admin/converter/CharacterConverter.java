/*
 * Converts the first text argument into a Character by taking its first char.
 */
package com.github.alsazo.admin.converter;

public class CharacterConverter extends TypeConverter {
	
	public CharacterConverter() {
		super();
	}
	
	public CharacterConverter(Class<?> type) {
		super(type);
		if(!this.isSupported(type)) {
			throw new RuntimeException("Unsupported type: " + type);
		}
	}
	
	@Override
	public Object convert(String... args) throws Exception {
		// The argument is not trimmed, so " a" yields a space. A missing, null or empty argument
		// yields null.
		String val = args.length == 0 ? null : args[0];
		if(val == null || val.isEmpty()) {
			return null;
		}
		return new Character(val.charAt(0));
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Character.class.isAssignableFrom(type);
	}

}
