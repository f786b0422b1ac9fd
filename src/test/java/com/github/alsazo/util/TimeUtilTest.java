/*
 * Tests TimeUtil's parsing to epoch millis, conversion between zones, conversion to GMT and the
 * current-time reading.
 */
package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

	@Test
	void conversionsAndEpochParsing() {
		long newYear = 1704067200000L; // 2024-01-01T00:00:00Z
		// Midnight at +07:00 is 7 hours before UTC midnight, so the parsed value is newYear minus
		// 7 × 3600000.
		assertEquals(newYear - 7 * 3600000L, TimeUtil.epochMillisOf("2024-01-01 00:00", "yyyy-MM-dd HH:mm", "+07:00"));

		LocalDateTime jakarta = LocalDateTime.of(2024, 1, 1, 7, 0);
		// Jakarta is UTC+7 and Tokyo UTC+9, so the same instant moves two hours forward, from
		// 07:00 to 09:00.
		assertEquals(LocalDateTime.of(2024, 1, 1, 9, 0), TimeUtil.toZone(jakarta, ZoneId.of("Asia/Jakarta"), ZoneId.of("Asia/Tokyo")));

		TimeZone zone = TimeZone.getDefault();
		// With the default zone set to Jakarta, toGMTDate shifts the time back by the 7-hour
		// offset. The previous default is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
		try {
			assertEquals(newYear - 7 * 3600000L, TimeUtil.toGMTDate(new Date(newYear)).getTime());
		} finally {
			TimeZone.setDefault(zone);
		}

		// The result must fall between two readings of the system clock taken before and after the
		// call.
		long before = System.currentTimeMillis();
		long now = TimeUtil.currentEpochMillis();
		assertTrue(before <= now && now <= System.currentTimeMillis());
	}

}
