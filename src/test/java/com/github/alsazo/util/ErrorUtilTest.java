/*
 * Tests how ErrorUtil.getErrors turns an exception and its causes into CodeMessage entries, with
 * and without SQL recognition, and how isDuplicateEntry detects a duplicate key. The text helper
 * joins each entry as "code message" separated by "|".
 */
package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.object.CodeMessage;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ErrorUtilTest {

	private static String text(List<CodeMessage> errors) {
		return errors.stream().map(e -> e.getCode() + " " + e.getMessage()).collect(Collectors.joining("|"));
	}

	@Test
	void errorsWithAndWithoutSqlCheck() {
		Exception duplicate = new RuntimeException("tx", new SQLIntegrityConstraintViolationException("Duplicate entry '1' for key 'PRIMARY'"));
		// Without SQL recognition, each throwable in the cause chain becomes "ERR-" plus its
		// depth, with the throwable's toString as the message: the outer exception is ERR-0 and
		// its cause is ERR-1.
		assertEquals("ERR-0 java.lang.RuntimeException: tx|ERR-1 java.sql.SQLIntegrityConstraintViolationException: Duplicate entry '1' for key 'PRIMARY'",
			text(ErrorUtil.getErrors(duplicate)));
		// With recognition on, a duplicate-entry constraint anywhere in the chain collapses the
		// list to one SQL-DUPLICATE entry carrying the raw SQL message. "cannot be null" gives
		// SQL-NOTNULL, and other constraint messages fall back to the ERR form.
		assertEquals("SQL-DUPLICATE Duplicate entry '1' for key 'PRIMARY'", text(ErrorUtil.getErrors(duplicate, true)));
		Exception notNull = new IllegalStateException(new SQLIntegrityConstraintViolationException("Column 'name' cannot be null"));
		assertEquals("SQL-NOTNULL Column 'name' cannot be null", text(ErrorUtil.getErrors(notNull, true)));
		Exception other = new SQLIntegrityConstraintViolationException("foreign key");
		assertEquals("ERR-0 java.sql.SQLIntegrityConstraintViolationException: foreign key", text(ErrorUtil.getErrors(other, true)));

		// Matching ignores case but needs the constraint exception in the chain; a plain
		// RuntimeException with the same text does not count.
		assertTrue(ErrorUtil.isDuplicateEntry(duplicate));
		assertTrue(ErrorUtil.isDuplicateEntry(new SQLIntegrityConstraintViolationException("DUPLICATE ENTRY 'x'")));
		assertFalse(ErrorUtil.isDuplicateEntry(notNull));
		assertFalse(ErrorUtil.isDuplicateEntry(new RuntimeException("Duplicate entry")));
	}

}
