package com.github.alsazo.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {

	private TimeUtil() {}
	
    private static final TimeZone GMT_TZ = TimeZone.getTimeZone("GMT");
    public static Long getGMTCurrentTimeMillis() {
		return toGMTDate(new Date()).getTime();
    }
    
    public static Date getGMTCurrentDate() {
		return toGMTDate(new Date());
    }
    
    public static Date toGMTDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(GMT_TZ);
        String source = sdf.format(date);
        sdf.setTimeZone(TimeZone.getDefault());
        try {
			return sdf.parse(source);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
    public static LocalDateTime toZone(LocalDateTime time, ZoneId fromZone, ZoneId toZone) {
        ZonedDateTime zonedtime = time.atZone(fromZone);
        ZonedDateTime converted = zonedtime.withZoneSameInstant(toZone);
        return converted.toLocalDateTime();
    }
    
    public static LocalDateTime toZone(LocalDateTime time, ZoneId toZone) {
        return toZone(time, ZoneId.systemDefault(), toZone);
    }
    
    public static LocalDateTime toUtc(LocalDateTime time, ZoneId fromZone) {
        return toZone(time, fromZone, ZoneOffset.UTC);
    }
    
    public static LocalDateTime toUtc(LocalDateTime time) {
        return toUtc(time, ZoneId.systemDefault());
    }
    
	public static Long currentEpochMillis(ZoneOffset zoneOffSet) {
		OffsetDateTime offsetDateTime = OffsetDateTime.now(zoneOffSet);
		return offsetDateTime.toInstant().toEpochMilli();
	}
	
	public static Long currentEpochMillis(String offset) {
		return currentEpochMillis(ZoneOffset.of(offset));
	}
	
	public static Long currentEpochMillis() {
		return currentEpochMillis(ZoneOffset.UTC);
	}
	
	public static Long epochMillisOf(String text, DateTimeFormatter formatter, ZoneOffset zoneOffSet) {
		LocalDateTime localDateTime = LocalDateTime.parse(text, formatter);
		OffsetDateTime offsetDateTime = localDateTime.atOffset(zoneOffSet);
		return offsetDateTime.toInstant().toEpochMilli();
	}
	
	public static Long epochMillisOf(String text, String formatter, ZoneOffset zoneOffSet) {
		return epochMillisOf(text, DateTimeFormatter.ofPattern(formatter), zoneOffSet);
	}
	
	public static Long epochMillisOf(String text, DateTimeFormatter formatter, String offset) {
		return epochMillisOf(text, formatter, ZoneOffset.of(offset));
	}
	
	public static Long epochMillisOf(String text, String formatter, String offset) {
		return epochMillisOf(text, DateTimeFormatter.ofPattern(formatter), ZoneOffset.of(offset));
	}
	
	public static Long epochMillisOf(String text, DateTimeFormatter formatter) {
		return epochMillisOf(text, formatter, ZoneOffset.UTC);
	}
	
	public static Long epochMillisOf(String text, String formatter) {
		return epochMillisOf(text, DateTimeFormatter.ofPattern(formatter), ZoneOffset.UTC);
	}
	
}
