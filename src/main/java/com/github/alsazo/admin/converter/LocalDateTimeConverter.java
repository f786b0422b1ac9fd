/*
 * Parses the first trimmed text argument into a LocalDateTime. It uses a date, time and
 * millisecond pattern by default, or a pattern passed as the second argument.
 */
package com.github.alsazo.admin.converter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeConverter extends TypeConverter {
	
	/**
	 * Under this default the text must include a dot and exactly three fraction digits, so a value
	 * ending in seconds alone fails to parse.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	public LocalDateTimeConverter() {
		super();
	}
	
	public LocalDateTimeConverter(Class<?> type) {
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
			// A caller's pattern is compiled on each call and replaces the default. An invalid
			// pattern throws IllegalArgumentException, and non-matching text throws
			// DateTimeParseException.
			dtf = DateTimeFormatter.ofPattern(args[1]);
		}
		return LocalDateTime.parse(val, dtf);
	}
	
	@Override
	public boolean isSupported(Class<?> type) {
		return LocalDateTime.class.isAssignableFrom(type);
	}

	
}
