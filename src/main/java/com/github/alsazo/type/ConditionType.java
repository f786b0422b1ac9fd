/*
 * Comparisons a WhereFilter can apply to its field, including ranges and null checks.
 */
package com.github.alsazo.type;

public enum ConditionType {
	
	EQUAL, NOT_EQUAL, LIKE, 
	GREATER_THAN, GREATER_EQUAL, 
	LESS_THAN, LESS_EQUAL, 
	BETWEEN, 
	IS_NULL, IS_NOT_NULL;

}
