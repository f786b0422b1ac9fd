/*
 * Parses the first trimmed text argument into a LocalTime. It uses an hour, minute, second and
 * millisecond pattern by default, or a pattern passed as the second argument.
 */
package com.github.alsazo.admin.converter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LocalTimeConverter extends TypeConverter {
	
	/**
	 * Under this default, input such as "10:15:30" fails because the dot and three fraction digits
	 * are required. "10:15:30.000" parses.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	
	public LocalTimeConverter() {
		super();
	}
	
	public LocalTimeConverter(Class<?> type) {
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
		DateTimeFormatter dtf = FORMATTER;
		if(args.length > 1) {
			// A caller's pattern is compiled on each call. Non-matching text throws
			// DateTimeParseException.
			dtf = DateTimeFormatter.ofPattern(args[1]);
		}
		return LocalTime.parse(val, dtf);
	}
	
	@Override
	public boolean isSupported(Class<?> type) {
		return LocalTime.class.isAssignableFrom(type);
	}

}
