/*
 * Checks that DataMapperImpl writes a LocalDate as ISO text in every Format, omits null fields
 * unless constructed with true, and reads its own output back. It also checks that a
 * ResultRuntimeException raised through AssertUtil carries its CodeMessage as JSON in the message.
 */
package com.github.alsazo.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.exception.ResultRuntimeException;
import com.github.alsazo.mapper.DataMapper.Format;
import com.github.alsazo.object.CodeMessage;
import com.github.alsazo.util.AssertUtil;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DataMapperImplTest {

	public static class Item {
		public LocalDate day;
		public String note;
	}

	@Test
	void writesAndReadsJsonAndXml() {
		Item item = new Item();
		item.day = LocalDate.of(2024, 2, 29);
		DataMapper withoutNull = new DataMapperImpl();
		DataMapper withNull = new DataMapperImpl(true);
		// Loops over every Format, so any Format value must pass the same round trip.
		for (Format format : Format.values()) {
			String text = withoutNull.writeAsString(item, format);
			assertTrue(text.contains("2024-02-29"), text);
			assertFalse(text.contains("note"), text);
			assertTrue(withNull.writeAsString(item, format).contains("note"));
			assertEquals(item.day, withoutNull.read(text, Item.class, format).day);
		}
		// The byte reader takes no format, and the round trip shows it reads JSON.
		assertEquals(item.day, withoutNull.read(withoutNull.writeAsBytes(item, Format.JSON), Item.class).day);
	}

	@Test
	void resultRuntimeExceptionCarriesTheResultAsJson() {
		// Passing null to AssertUtil.isNull with a CodeMessage throws a ResultRuntimeException
		// built from that code and message.
		ResultRuntimeException e = assertThrows(ResultRuntimeException.class, 
				() -> AssertUtil.isNull(null, CodeMessage.of("E1", "bad")));
		assertTrue(e.getMessage().contains("\"code\":\"E1\"") && e.getMessage().contains("\"message\":\"bad\""));
	}

}
