/*
 * Guard helpers that throw when the condition in their name holds: isNull throws on null, isEmpty
 * on an empty value, notEqual on a mismatch, isLessThan when the first value orders below the
 * second, isTrue on TRUE, and so on. Each check has three overloads. A String message raises a
 * plain RuntimeException, and a Result raises a ResultRuntimeException carrying it. A CodeMessage
 * is wrapped by Result.ERROR and handed to the Result overload. Every ordering check first rejects
 * nulls, then requires both values to share one exact runtime class through getTypes, then
 * compares Comparable values with compareTo.
 */
package com.github.alsazo.util;

import com.github.alsazo.exception.ResultRuntimeException;
import com.github.alsazo.object.CodeMessage;
import com.github.alsazo.object.Result;

import java.lang.reflect.Array;
import java.util.Collection;

public abstract class AssertUtil {
	
	/**
	 * Never returns normally; the RuntimeException return type lets a caller write throw
	 * AssertUtil.throwError(code), so the compiler treats that branch as ending.
	 */
	public static RuntimeException throwError(CodeMessage codeMessage) {
		throw new ResultRuntimeException(Result.ERROR(codeMessage));
	}
	
	/**
	 * Wraps any Throwable, checked or not, as the cause of an unchecked RuntimeException so it can
	 * leave methods that declare no throws clause.
	 */
	public static RuntimeException throwError(Throwable throwable) {
		throw new RuntimeException(throwable);
	}
	
	/**
	 * Check if instance is null, will throw RuntimeException
	 */
	public static void isNull(Object instance, String message) {
		// Only null fails here; an empty string or collection passes, which is what isEmpty
		// checks.
		if(instance == null) {
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Check if instance is null, will throw ResultRuntimeException
	 */
	public static void isNull(Object instance, Result result) {
		// Same null test, but the given Result is carried by the thrown ResultRuntimeException.
		if(instance == null) {
			throw new ResultRuntimeException(result);
		}
	}
	
	/**
	 * Check if instance is null, will throw ResultRuntimeException
	 */
	public static void isNull(Object instance, CodeMessage codeMessage) {
		// Java evaluates Result.ERROR before the null test runs, so the error result is built even
		// when instance is non-null.
		isNull(instance, Result.ERROR(codeMessage));
	}
	
	/**
	 * Check instances if one of it is null, will throw RuntimeException
	 */
	public static void isNullOf(String message, Object...instances) {
		// Stops at the first null, and an empty varargs array passes. A lone bare null argument
		// binds to the array itself, so the loop fails with a NullPointerException instead of the
		// given message.
		for (Object instance : instances) {
			if(instance == null) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * Check instances if one of it is null, will throw ResultRuntimeException
	 */
	public static void isNullOf(Result result, Object...instances) {
		// Same scan as the String overload, but the failure carries the given Result.
		for (Object instance : instances) {
			if(instance == null) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	/**
	 * Check instances if one of it is null, will throw ResultRuntimeException
	 */
	public static void isNullOf(CodeMessage codeMessage, Object...instances) {
		// Converts the code message once, before scanning, then delegates to the Result overload.
		isNullOf(Result.ERROR(codeMessage), instances);
	}
	
	/**
	 * Check if instance is null or an empty collection, string or array
	 */
	public static void isEmpty(Object instance, String message) {
		// A null instance fails before any type dispatch, so getClass below is never reached with
		// null.
		if (instance == null) {
			throw new RuntimeException(message);
		}
		Class<?> type = instance.getClass();
		// Only Collection, String and array values are checked for emptiness; a Map (not a
		// Collection), a number or any other object passes once it is non-null.
		if(Collection.class.isAssignableFrom(type)) {
			if(((Collection<?>) instance).isEmpty()) {
				throw new RuntimeException(message);
			}
		} else if(String.class.isAssignableFrom(type)) {
			if(((String) instance).isEmpty()) {
				throw new RuntimeException(message);
			}
		} else if(instance.getClass().isArray()) {
			// Array.getLength covers primitive arrays too, so new int[0] fails the same way as new
			// String[0].
			int length = Array.getLength(instance);
			if(length == 0) {
				throw new RuntimeException(message);
			}
		} 
	}
	
	/**
	 * Check if instance is null or an empty collection, string or array
	 */
	public static void isEmpty(Object instance, Result result) {
		// Mirrors the String overload branch for branch, raising the given Result instead of a
		// message.
		if (instance == null) {
			throw new ResultRuntimeException(result);
		}
		Class<?> type = instance.getClass();
		if(Collection.class.isAssignableFrom(type)) {
			if(((Collection<?>) instance).isEmpty()) {
				throw new ResultRuntimeException(result);
			}
		} else if(String.class.isAssignableFrom(type)) {
			if(((String) instance).isEmpty()) {
				throw new ResultRuntimeException(result);
			}
		} else if(instance.getClass().isArray()) {
			int length = Array.getLength(instance);
			if(length == 0) {
				throw new ResultRuntimeException(result);
			}
		} 
	}
	
	/**
	 * Check if instance is null or an empty collection, string or array
	 */
	public static void isEmpty(Object instance, CodeMessage codeMessage) {
		isEmpty(instance, Result.ERROR(codeMessage));
	}
	
	/**
	 * Despite the name, throws when the two values differ and returns quietly when they are equal.
	 */
	public static void notEqual(Object instance1, Object instance2, String message) {
		// Two nulls count as equal and pass; exactly one null fails.
		if(instance1 == null && instance2 == null) return;
		if((instance1 != null && instance2 == null) || (instance1 == null && instance2 != null)) {
			throw new RuntimeException(message);
		}
		Class<?> type1 = instance1.getClass();
		Class<?> type2 = instance2.getClass();
		// Classes must match exactly, so Integer 1 against Long 1L fails here before equals is
		// consulted.
		if (!type1.equals(type2)) {
			throw new RuntimeException(message);
		}
		if(type1.isPrimitive()) {
			if(int.class.isAssignableFrom(type1)) {
				if((int) instance1 != (int) instance2) {
					throw new RuntimeException(message);
				}
			} else if(float.class.isAssignableFrom(type1)) {
				if((float) instance1 != (float) instance2) {
					throw new RuntimeException(message);
				}
			} else if(double.class.isAssignableFrom(type1)) {
				if((double) instance1 != (double) instance2) {
					throw new RuntimeException(message);
				}
			}
		} else {
			// Equality is decided by the first value's equals, e.g. two distinct String objects
			// holding "a" pass.
			if(!instance1.equals(instance2)) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * Same rules as the String overload, raising the given Result on a mismatch.
	 */
	public static void notEqual(Object instance1, Object instance2, Result result) {
		if(instance1 == null && instance2 == null) return;
		if((instance1 != null && instance2 == null) || (instance1 == null && instance2 != null)) {
			throw new ResultRuntimeException(result);
		}
		Class<?> type1 = instance1.getClass();
		Class<?> type2 = instance2.getClass();
		if (!type1.equals(type2)) {
			throw new ResultRuntimeException(result);
		}
		if(type1.isPrimitive()) {
			if(int.class.isAssignableFrom(type1)) {
				if((int) instance1 != (int) instance2) {
					throw new ResultRuntimeException(result);
				}
			} else if(float.class.isAssignableFrom(type1)) {
				if((float) instance1 != (float) instance2) {
					throw new ResultRuntimeException(result);
				}
			} else if(double.class.isAssignableFrom(type1)) {
				if((double) instance1 != (double) instance2) {
					throw new ResultRuntimeException(result);
				}
			}
		} else {
			if(!instance1.equals(instance2)) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	/**
	 * Wraps the code message with Result.ERROR and delegates.
	 */
	public static void notEqual(Object instance1, Object instance2, CodeMessage codeMessage) {
		notEqual(instance1, instance2, Result.ERROR(codeMessage));
	}
	
	/**
	 * Throws when value1 orders before value2, e.g. 2 against 5 fails while 5 against 2 or 5
	 * against 5 passes.
	 */
	public static void isLessThan(Object value1, Object value2, String message) {
		// Nulls are rejected with a plain RuntimeException and this fixed text, not the caller's
		// message; the Result overloads do the same.
		AssertUtil.isNullOf("values is null", value1, value2);
		// getTypes throws "Invalid value type" unless both values have the same class, so
		// compareTo below receives an argument of value1's own class.
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 < (int) value2) {
					throw new RuntimeException(message);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 < (float) value2) {
					throw new RuntimeException(message);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 < (double) value2) {
					throw new RuntimeException(message);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			// Values that are not Comparable skip this branch and pass without any comparison.
			if(c1.compareTo(value2) < 0) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * Same checks as the String overload; only the final failure raises the given Result.
	 */
	public static void isLessThan(Object value1, Object value2, Result result) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 < (int) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 < (float) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 < (double) value2) {
					throw new ResultRuntimeException(result);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			if(c1.compareTo(value2) < 0) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	public static void isLessThan(Object value1, Object value2, CodeMessage codeMessage) {
		isLessThan(value1, value2, Result.ERROR(codeMessage));
	}
	
	/**
	 * Throws when value1 orders before or equal to value2.
	 */
	public static void isLessOrEqualThan(Object value1, Object value2, String message) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 <= (int) value2) {
					throw new RuntimeException(message);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 <= (float) value2) {
					throw new RuntimeException(message);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 <= (double) value2) {
					throw new RuntimeException(message);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			int cvalue = c1.compareTo(value2);
			// A tie fails: for 3 against 3 compareTo returns 0, which satisfies cvalue <= 0.
			if(cvalue <= 0) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * Same rule as the String overload, raising the given Result.
	 */
	public static void isLessOrEqualThan(Object value1, Object value2, Result result) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 <= (int) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 <= (float) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 <= (double) value2) {
					throw new ResultRuntimeException(result);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			int cvalue = c1.compareTo(value2);
			if(cvalue <= 0) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	public static void isLessOrEqualThan(Object value1, Object value2, CodeMessage codeMessage) {
		isLessOrEqualThan(value1, value2, Result.ERROR(codeMessage));
	}
	
	/**
	 * For Comparable values, throws when value1 orders after value2.
	 */
	public static void isGreaterThan(Object value1, Object value2, String message) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 <= (int) value2) {
					throw new RuntimeException(message);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 <= (float) value2) {
					throw new RuntimeException(message);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 <= (double) value2) {
					throw new RuntimeException(message);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			// A compareTo result above zero fails, so 5 against 3 throws while 3 against 5 or 3
			// against 3 passes.
			if(c1.compareTo(value2) > 0) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * For Comparable values, throws when value1 orders after value2; a tie such as 3 against 3
	 * passes.
	 */
	public static void isGreaterThan(Object value1, Object value2, Result result) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 > (int) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 > (float) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 > (double) value2) {
					throw new ResultRuntimeException(result);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			if(c1.compareTo(value2) > 0) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	public static void isGreaterThan(Object value1, Object value2, CodeMessage codeMessage) {
		isGreaterThan(value1, value2, Result.ERROR(codeMessage));
	}
	
	/**
	 * Throws when value1 orders after or equal to value2, so a tie such as 4 against 4 fails.
	 */
	public static void isGreaterOrEqualThan(Object value1, Object value2, String message) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 >= (int) value2) {
					throw new RuntimeException(message);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 >= (float) value2) {
					throw new RuntimeException(message);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 >= (double) value2) {
					throw new RuntimeException(message);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			int cvalue = c1.compareTo(value2);
			if(cvalue >= 0) {
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * Same rule as the String overload, raising the given Result.
	 */
	public static void isGreaterOrEqualThan(Object value1, Object value2, Result result) {
		AssertUtil.isNullOf("values is null", value1, value2);
		Class<?>[] types = getTypes(value1, value2);
		if(types[0].isPrimitive()) {
			if(int.class.isAssignableFrom(types[0])) {
				if((int) value1 >= (int) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(float.class.isAssignableFrom(types[0])) {
				if((float) value1 >= (float) value2) {
					throw new ResultRuntimeException(result);
				}
			} else if(double.class.isAssignableFrom(types[0])) {
				if((double) value1 >= (double) value2) {
					throw new ResultRuntimeException(result);
				}
			}
		} else if(Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable<Object> c1 = (Comparable) value1;
			int cvalue = c1.compareTo(value2);
			if(cvalue >= 0) {
				throw new ResultRuntimeException(result);
			}
		}
	}
	
	public static void isGreaterOrEqualThan(Object value1, Object value2, CodeMessage codeMessage) {
		isGreaterOrEqualThan(value1, value2, Result.ERROR(codeMessage));
	}
	
	/**
	 * Throws when condition is TRUE. A null condition equals neither Boolean constant, so it
	 * passes both isTrue and isFalse.
	 */
	public static void isTrue(Boolean condition, String message) {
		if(Boolean.TRUE.equals(condition)) {
			throw new RuntimeException(message);
		}
	}
	
	public static void isTrue(Boolean condition, Result result) {
		if(Boolean.TRUE.equals(condition)) {
			throw new ResultRuntimeException(result);
		}
	}
	
	public static void isTrue(Boolean condition, CodeMessage codeMessage) {
		isTrue(condition, Result.ERROR(codeMessage));
	}
	
	/**
	 * Throws only when condition is FALSE; null and TRUE pass.
	 */
	public static void isFalse(Boolean condition, String message) {
		if(Boolean.FALSE.equals(condition)) {
			throw new RuntimeException(message);
		}
	}
	
	public static void isFalse(Boolean condition, Result result) {
		if(Boolean.FALSE.equals(condition)) {
			throw new ResultRuntimeException(result);
		}
	}
	
	public static void isFalse(Boolean condition, CodeMessage codeMessage) {
		isFalse(condition, Result.ERROR(codeMessage));
	}
	
	/**
	 * After the check both entries of the returned array hold the same class; callers read only
	 * index 0.
	 */
	private static Class<?>[] getTypes(Object value1, Object value2) {
		Class<?> type1 = value1.getClass();
		Class<?> type2 = value2.getClass();
		if (!type1.equals(type2)) {
			throw new RuntimeException("Invalid value type");
		}
		return new Class<?>[] { type1, type2 };
	}
	
}
