/*
 * Eleven constants; valueOf lookups need the exact lower-case names shown.
 */
package com.github.alsazo.type;

public enum GridControlType {
	
	none, 
	textfield, password, 
	textarea, 
	select, 
	date, datetime, 
	checkbox, 
	grid, admin, upload;

}
