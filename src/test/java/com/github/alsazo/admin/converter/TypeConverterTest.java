/*
 * Checks that TypeConverter.of turns string arguments into values of many target types, where a
 * second argument, when given, is the date or time pattern. It also checks that Date conversion
 * gives the same result when run from several threads at once.
 */
package com.github.alsazo.admin.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class TypeConverterTest {

	/**
	 * Every string goes through as varargs: the first is the text, and for date and time types a
	 * second one may give the pattern, as the cases below show.
	 */
	private static Object convert(Class<?> type, String... args) throws Exception {
		return TypeConverter.of(type).convert(args);
	}

	@Test
	void textBecomesEachSupportedType() throws Exception {
		// The primitive boolean gives false for both "0" and empty text, while the Boolean wrapper
		// gives null for empty text.
		assertEquals(false, convert(boolean.class, "0"));
		assertEquals(false, convert(boolean.class, ""));
		assertEquals(true, convert(Boolean.class, "true"));
		assertNull(convert(Boolean.class, ""));
		// A Character takes only the first character of the text.
		assertEquals('x', convert(Character.class, "xyz"));
		assertEquals(1.5d, convert(double.class, "1.5"));
		assertEquals(2.5f, convert(float.class, "2.5"));
		assertEquals(7, convert(int.class, "7"));
		assertEquals(8L, convert(long.class, "8"));
		assertEquals(new BigDecimal("1.25"), convert(BigDecimal.class, "1.25"));
		assertEquals("text", convert(String.class, "text"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("29/02/2024"), convert(Date.class, "29/02/2024", "dd/MM/yyyy"));
		assertEquals(LocalDate.of(2024, 2, 29), convert(LocalDate.class, "2024-02-29"));
		assertEquals(LocalDate.of(2024, 2, 29), convert(LocalDate.class, "29/02/2024", "dd/MM/yyyy"));
		// With no pattern, the text is read as "yyyy-MM-dd HH:mm:ss.SSS". The ".013" part is 13
		// milliseconds, which is 13,000,000 nanoseconds in LocalDateTime.of.
		assertEquals(LocalDateTime.of(2024, 2, 29, 10, 11, 12, 13000000), convert(LocalDateTime.class, "2024-02-29 10:11:12.013"));
		assertEquals(LocalTime.of(10, 11), convert(LocalTime.class, "10:11", "HH:mm"));
		// A type with no converter, such as List, yields null rather than an exception.
		assertNull(convert(List.class, "x"));
	}

	@Test
	void datesConvertOnManyThreadsAtOnce() throws Exception {
		Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-02-29 10:11:12.013");
		// Runs 2000 copies of the same conversion on 4 threads. Any parser state that got mixed
		// between threads would show up as a wrong Date or as an exception from get.
		List<Callable<Object>> conversions = Collections.nCopies(2000, () -> convert(Date.class, "2024-02-29 10:11:12.013"));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (Future<Object> result : pool.invokeAll(conversions)) {
				assertEquals(expected, result.get());
			}
		} finally {
			// Shutting down in finally stops the pool threads even when an assertion fails.
			pool.shutdown();
		}
	}

}
