/*
 * Generic key and value holder filled through setters, with toString output of the form
 * KeyValue(key=..., value=...). Java serialization succeeds only when the stored key and value are
 * themselves serializable.
 */
package com.github.alsazo.object;

import java.io.Serializable;

public class KeyValue<K, V> implements Serializable {

	private static final long serialVersionUID = -2915463790310212530L;
	
	private K key;
	private V value;
	
	public void setKey(final K key) {
		this.key = key;
	}
	
	public void setValue(final V value) {
		this.value = value;
	}
	
	public K getKey() {
		return key;
	}
	
	public V getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "KeyValue(key=" + this.getKey() + ", value=" + this.getValue() + ")";
	}
	
}
