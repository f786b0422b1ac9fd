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
		assertEquals("E..[values is null][Invalid value type]", outcomes(v -> AssertUtil.isLessThan(v, 2, "m"), 1, 2, 3, null, 2L));
		assertEquals("R..[values is null][Invalid value type]", outcomes(v -> AssertUtil.isLessThan(v, 2, cm), 1, 2, 3, null, 2L));
		assertEquals("EE.", outcomes(v -> AssertUtil.isLessOrEqualThan(v, 2, "m"), 1, 2, 3));
		assertEquals("RR.", outcomes(v -> AssertUtil.isLessOrEqualThan(v, 2, cm), 1, 2, 3));
		assertEquals("..E", outcomes(v -> AssertUtil.isGreaterThan(v, 2, "m"), 1, 2, 3));
		assertEquals("..R", outcomes(v -> AssertUtil.isGreaterThan(v, 2, cm), 1, 2, 3));
		assertEquals(".EE", outcomes(v -> AssertUtil.isGreaterOrEqualThan(v, 2, "m"), 1, 2, 3));
		assertEquals(".RR", outcomes(v -> AssertUtil.isGreaterOrEqualThan(v, 2, cm), 1, 2, 3));

		assertEquals("E.", outcomes(v -> AssertUtil.isNull(v, "m"), null, 1));
		assertEquals("E.", outcomes(v -> AssertUtil.isNullOf("m", 1, v), null, 1));
		assertEquals("R.", outcomes(v -> AssertUtil.isNullOf(cm, 1, v), null, 1));
		Object[] empties = { null, "", List.of(), new int[0], "a", List.of(1), new int[1], 5 };
		assertEquals("EEEE....", outcomes(v -> AssertUtil.isEmpty(v, "m"), empties));
		assertEquals("RRRR....", outcomes(v -> AssertUtil.isEmpty(v, cm), empties));
		assertEquals("EEE.", outcomes(v -> AssertUtil.notEqual("a", v, "m"), null, 1, "b", "a"));
		assertEquals("RRR.", outcomes(v -> AssertUtil.notEqual("a", v, cm), null, 1, "b", "a"));
		assertDoesNotThrow(() -> AssertUtil.notEqual(null, null, "m"));
		assertDoesNotThrow(() -> AssertUtil.notEqual(null, null, cm));
		assertEquals("E..", outcomes(v -> AssertUtil.isTrue((Boolean) v, "m"), true, false, null));
		assertEquals("R..", outcomes(v -> AssertUtil.isTrue((Boolean) v, cm), true, false, null));
		assertEquals(".E.", outcomes(v -> AssertUtil.isFalse((Boolean) v, "m"), true, false, null));
		assertEquals(".R.", outcomes(v -> AssertUtil.isFalse((Boolean) v, cm), true, false, null));

		assertSame(cm, assertThrows(ResultRuntimeException.class, () -> AssertUtil.throwError(cm)).getResult().getMessages().get(0));
		Exception cause = new Exception("c");
		assertSame(cause, assertThrows(RuntimeException.class, () -> AssertUtil.throwError(cause)).getCause());
	}

}
