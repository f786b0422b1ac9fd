/*
 * Immutable name and value pair whose value may be any object, null included.
 */
package com.github.alsazo.rest;

public class RestPair {

	private final String name;
	private final Object value;
	
	public RestPair(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}
	
}
