/*
 * Holds one named configuration entry with a string value and a separate byte array, and converts
 * the string on request to the type a job asks for.
 */
package com.github.alsazo.job;

import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

public class JobConfig implements Serializable {
	
	private static final long serialVersionUID = 3270601569285883259L;
	
	private String name;
	private String value;
	private byte[] bytes;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public byte[] getBytes() {
		return bytes;
	}
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public JobConfig(String name, String value, byte[] bytes) {
		this.name = name;
		this.value = value;
		this.bytes = bytes;
	}
	
	public JobConfig(String name, String value) {
		this(name, value, null);
	}
	
	public JobConfig(String name, byte[] bytes) {
		this(name, null, bytes);
	}
	
	public JobConfig() {
		this(null, null, null);
	}
	
	/**
	 * Converts only the string, never the bytes field: a Number type is trimmed and built with its
	 * String constructor, so " 42 " as Integer gives 42 and "abc" throws RuntimeException; Boolean
	 * is true only for "1" or "true" in any case, so a blank gives false; byte[] is
	 * Base64-decoded; other types get the untrimmed string. A null value, or a blank one for
	 * numbers and byte arrays, returns defaultValue.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> type, T defaultValue) {
		if (this.value == null) {
			return defaultValue;
		}
		String valstr = this.value;
		if (Number.class.isAssignableFrom(type)) {
			
			valstr = valstr.trim();
			if (valstr.isEmpty()) {
				return defaultValue;
			}
			try {
				return type.getConstructor(String.class).newInstance(valstr);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		} else if (Boolean.class.isAssignableFrom(type)) {
			
			valstr = valstr.trim().toLowerCase();
			return (T) new Boolean("1".equals(valstr) || "true".equals(valstr));
			
		} else if (byte[].class.isAssignableFrom(type)) {
			
			valstr = valstr.trim();
			if (valstr.isEmpty()) {
				return defaultValue;
			}
			return (T)Base64.decodeBase64(valstr);
			
		}
		return (T)valstr;
	}
	
	public <T> T getValue(Class<T> type) {
		return this.getValue(type, null);
	}
}
