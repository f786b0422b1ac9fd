/*
 * Two constants, and and or; of matches names ignoring case and returns the default, null in the
 * one-argument form, when nothing matches or the input is null.
 */
package com.github.alsazo.type;

import java.io.Serializable;

public enum LogicalType implements Serializable {
	
	and, or;
	
	public static LogicalType of(final String value, final LogicalType defaultValue) {
		for(final LogicalType logicalType : LogicalType.values()) {
			if(logicalType.name().equalsIgnoreCase(value)) {
				return logicalType;
			}
		}
		return defaultValue;
	}
	
	public static LogicalType of(final String value) {
		return of(value, null);
	}

}
