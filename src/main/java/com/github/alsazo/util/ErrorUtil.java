/*
 * Flattens an exception and its cause chain into CodeMessage entries, and detects duplicate-key
 * SQL failures anywhere in that chain. A null throwable yields an empty list or false.
 */
package com.github.alsazo.util;

import com.github.alsazo.object.CodeMessage;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

public final class ErrorUtil {
	
	private ErrorUtil() {}
	
	public static List<CodeMessage> getErrors(Throwable ex) {
		return getErrors(ex, false);
	}
	
	/**
	 * Walks from ex down through getCause, adding ERR-0 for ex, ERR-1 for its cause and so on,
	 * each holding the throwable's toString text.
	 */
	public static List<CodeMessage> getErrors(Throwable ex, boolean isCheckSql) {
		List<CodeMessage> errors = new ArrayList<>();
		Throwable throwable = ex;
		int i = 0;
		while (throwable != null) {
			// With isCheckSql, the first integrity violation whose message contains Duplicate
			// entry or cannot be null (case-sensitive) discards the entries gathered so far. It
			// returns a single SQL-DUPLICATE or SQL-NOTNULL entry, so a wrapper around a
			// duplicate-key violation yields just SQL-DUPLICATE. Other violations are listed like
			// any throwable.
			if(isCheckSql && throwable instanceof SQLIntegrityConstraintViolationException) {
				String errmsg = ((SQLIntegrityConstraintViolationException) throwable).getMessage();
				if(errmsg.indexOf("Duplicate entry") != -1) {
					errors.clear();
					errors.add(CodeMessage.of("SQL-DUPLICATE", errmsg));
					return errors;
				} else if(errmsg.indexOf("cannot be null") != -1) {
					errors.clear();
					errors.add(CodeMessage.of("SQL-NOTNULL", errmsg));
					return errors;
				}
			}
			errors.add(CodeMessage.of("ERR-" + i, throwable + ""));
			throwable = throwable.getCause();
			i++;
		}
		return errors;
	}
	
	public static boolean isDuplicateEntry(Throwable ex) {
		Throwable throwable = ex;
		while (throwable != null) {
			if (throwable instanceof SQLIntegrityConstraintViolationException) {
				// The message is lowercased before matching, so unlike getErrors this accepts
				// Duplicate Entry in any letter case.
				String errmsg = ((SQLIntegrityConstraintViolationException) throwable).getMessage().toLowerCase();
				if (errmsg.indexOf("duplicate entry") != -1) {
					return true;
				}
			}
			throwable = throwable.getCause();
		}
		return false;
	}
	
}
