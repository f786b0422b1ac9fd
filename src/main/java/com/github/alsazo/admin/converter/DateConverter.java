/*
 * Parses the first trimmed text argument into a java.util.Date. It uses a default pattern of date,
 * time and milliseconds unless the caller passes a pattern as the second argument.
 */
package com.github.alsazo.admin.converter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter extends TypeConverter {
	
	/**
	 * This instance is shared, and convert works on a clone because SimpleDateFormat holds parse
	 * state between calls.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public DateConverter() {
		super();
	}
	
	public DateConverter(Class<?> type) {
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
		SimpleDateFormat sd = (SimpleDateFormat) DATE_FORMAT.clone();
		// A second argument replaces the default pattern, as in convert(text, "dd/MM/yyyy").
		if(args.length > 1) {
			sd = new SimpleDateFormat(args[1]);
		}
		// Text that does not match the pattern makes parse throw ParseException.
		return sd.parse(val);
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Date.class.isAssignableFrom(type);
	}

}
