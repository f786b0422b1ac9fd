/*
 * Contract for entities with a Y/N deleted flag. It also holds a per-thread IGNORE flag that is
 * consumed on read.
 */
package com.github.alsazo.entity;

public interface EntitySoftDelete {

	public static final ThreadLocal<Boolean> IGNORE = new InheritableThreadLocal<Boolean>();
	public static void setIgnore() {
		IGNORE.set(true);
	}
	public static boolean isIgnore() {
		Boolean b = IGNORE.get();
		IGNORE.remove();
		// Reading removes the flag, so one setIgnore covers exactly one check.
		return Boolean.TRUE.equals(b);
	}
	
	void setIsDeleted(Character isDeleted);
	Character getIsDeleted();
	
	public static final Character FLAG_DELETE_YES = 'Y';
	public static final Character FLAG_DELETE_NO  = 'N';
	
	public static final String FIELD_DELETE  = "isDeleted";
	public static final String COLUMN_DELETE = "is_deleted";
	
}
