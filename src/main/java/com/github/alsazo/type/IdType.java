/*
 * Four constants in order none, standard, composite, embedded; ordinals follow this order.
 */
package com.github.alsazo.type;

public enum IdType {
	
	none, standard, composite, embedded;

}
