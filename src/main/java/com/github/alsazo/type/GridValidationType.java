/*
 * Twelve lower-case constants, none first; declaration order fixes their ordinals.
 */
package com.github.alsazo.type;

public enum GridValidationType {
	
	none, required, number, money, email, 
	minlength, maxlength, rangelength, 
	min, max, range,
	date;

}
