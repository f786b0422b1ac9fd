/*
 * Two constants, single and range; valueOf needs exact lower-case names.
 */
package com.github.alsazo.type;

public enum GridFilterType {
	
	single, range;

}
