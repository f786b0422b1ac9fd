/*
 * Enum of three constants, left, center and right, in lower case.
 */
package com.github.alsazo.type;

import java.io.Serializable;

public enum GridAlignType implements Serializable {
	
	left, center, right;

}
