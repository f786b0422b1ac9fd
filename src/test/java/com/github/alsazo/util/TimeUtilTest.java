package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

	@Test
	void conversionsAndEpochParsing() {
		long newYear = 1704067200000L; // 2024-01-01T00:00:00Z
		assertEquals(newYear, TimeUtil.epochMillisOf("2024-01-01 00:00", "yyyy-MM-dd HH:mm"));
		assertEquals(newYear - 7 * 3600000L, TimeUtil.epochMillisOf("2024-01-01 00:00", "yyyy-MM-dd HH:mm", "+07:00"));
		assertEquals(newYear + 3600000L, TimeUtil.epochMillisOf("2024-01-01 00:00", "yyyy-MM-dd HH:mm", ZoneOffset.ofHours(-1)));

		LocalDateTime jakarta = LocalDateTime.of(2024, 1, 1, 7, 0);
		assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), TimeUtil.toUtc(jakarta, ZoneId.of("Asia/Jakarta")));
		assertEquals(LocalDateTime.of(2024, 1, 1, 9, 0), TimeUtil.toZone(jakarta, ZoneId.of("Asia/Jakarta"), ZoneId.of("Asia/Tokyo")));

		Date date = new Date(newYear);
		assertEquals(newYear - TimeZone.getDefault().getOffset(newYear), TimeUtil.toGMTDate(date).getTime());

		long before = System.currentTimeMillis();
		long utc = TimeUtil.currentEpochMillis();
		long plus7 = TimeUtil.currentEpochMillis("+07:00");
		long after = System.currentTimeMillis();
		assertTrue(before <= utc && utc <= plus7 && plus7 <= after);
	}

}
