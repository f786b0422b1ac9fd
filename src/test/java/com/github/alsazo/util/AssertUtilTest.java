/*
 * Runs each AssertUtil check over sample values in both overloads: one taking a String message,
 * expected to throw a RuntimeException with that message, and one taking a CodeMessage, expected
 * to throw a ResultRuntimeException. outcomes turns each value's result into one symbol, so a
 * whole row of cases fits in one expected string. The rows show that each comparison check throws
 * when its named relation holds and passes otherwise.
 */
package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.alsazo.exception.ResultRuntimeException;
import com.github.alsazo.object.CodeMessage;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class AssertUtilTest {

	// '.' passed, 'E' RuntimeException("m"), 'R' ResultRuntimeException, [message] any other RuntimeException
	private static String outcomes(Consumer<Object> check, Object... values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			try {
				check.accept(value);
				sb.append('.');
			} catch (ResultRuntimeException e) {
				sb.append('R');
			} catch (RuntimeException e) {
				sb.append("m".equals(e.getMessage()) ? "E" : "[" + e.getMessage() + "]");
			}
		}
		return sb.toString();
	}

	@Test
	void comparisonsThrowByOverload() {
		CodeMessage cm = CodeMessage.of("E1", "bad");
		// With a bound of 2, isLessThan throws for 1 and passes for 2 and 3. A null value fails
		// with "values is null", and a Long 2L against the Integer bound fails with "Invalid value
		// type", so mixed numeric types are refused rather than compared.
		assertEquals("E..[values is null][Invalid value type]", outcomes(value -> AssertUtil.isLessThan(value, 2, "m"), 1, 2, 3, null, 2L));
		assertEquals("R..[values is null][Invalid value type]", outcomes(value -> AssertUtil.isLessThan(value, 2, cm), 1, 2, 3, null, 2L));
		// isLessOrEqualThan throws for 1 and 2; below, isGreaterThan throws only for 3 and
		// isGreaterOrEqualThan throws for 2 and 3.
		assertEquals("EE.", outcomes(value -> AssertUtil.isLessOrEqualThan(value, 2, "m"), 1, 2, 3));
		assertEquals("RR.", outcomes(value -> AssertUtil.isLessOrEqualThan(value, 2, cm), 1, 2, 3));
		assertEquals("..E", outcomes(value -> AssertUtil.isGreaterThan(value, 2, "m"), 1, 2, 3));
		assertEquals("..R", outcomes(value -> AssertUtil.isGreaterThan(value, 2, cm), 1, 2, 3));
		assertEquals(".EE", outcomes(value -> AssertUtil.isGreaterOrEqualThan(value, 2, "m"), 1, 2, 3));
		assertEquals(".RR", outcomes(value -> AssertUtil.isGreaterOrEqualThan(value, 2, cm), 1, 2, 3));

		// isNull throws when the value is null; isNullOf follows the same rule for any of the
		// values it is given.
		assertEquals("E.", outcomes(value -> AssertUtil.isNull(value, "m"), null, 1));
		assertEquals("E.", outcomes(value -> AssertUtil.isNullOf("m", 1, value), null, 1));
		assertEquals("R.", outcomes(value -> AssertUtil.isNullOf(cm, 1, value), null, 1));
		// The first four values count as empty (null, an empty string, an empty list, a
		// zero-length array) and throw. The non-empty ones and a plain Integer pass.
		Object[] empties = { null, "", List.of(), new int[0], "a", List.of(1), new int[1], 5 };
		assertEquals("EEEE....", outcomes(value -> AssertUtil.isEmpty(value, "m"), empties));
		assertEquals("RRRR....", outcomes(value -> AssertUtil.isEmpty(value, cm), empties));
		// notEqual throws when the two values differ, including null against "a", and passes when
		// they are equal; two nulls count as equal.
		assertEquals("EEE.", outcomes(value -> AssertUtil.notEqual("a", value, "m"), null, 1, "b", "a"));
		assertEquals("RRR.", outcomes(value -> AssertUtil.notEqual("a", value, cm), null, 1, "b", "a"));
		assertDoesNotThrow(() -> AssertUtil.notEqual(null, null, "m"));
		assertDoesNotThrow(() -> AssertUtil.notEqual(null, null, cm));
		// isTrue throws only for true, and isFalse only for false; null passes both.
		assertEquals("E..", outcomes(value -> AssertUtil.isTrue((Boolean) value, "m"), true, false, null));
		assertEquals("R..", outcomes(value -> AssertUtil.isTrue((Boolean) value, cm), true, false, null));
		assertEquals(".E.", outcomes(value -> AssertUtil.isFalse((Boolean) value, "m"), true, false, null));
		assertEquals(".R.", outcomes(value -> AssertUtil.isFalse((Boolean) value, cm), true, false, null));

		// The CodeMessage becomes the first message of the exception's result, as the same
		// instance. A checked exception is wrapped as the cause of a RuntimeException.
		assertSame(cm, assertThrows(ResultRuntimeException.class, () -> AssertUtil.throwError(cm)).getResult().getMessages().get(0));
		Exception cause = new Exception("c");
		assertSame(cause, assertThrows(RuntimeException.class, () -> AssertUtil.throwError(cause)).getCause());
	}

}
