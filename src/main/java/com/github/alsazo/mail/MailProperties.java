/*
 * Mutable holder for mail sending settings: login username and password, the sender address and a
 * Properties bag of further settings. There are no defaults, so each getter returns null until its
 * setter has run.
 */
package com.github.alsazo.mail;

import java.util.Properties;

public class MailProperties {
	
	private String username;
	private String password;
	private String from;
	/**
	 * Holds the caller's own Properties reference, so later changes to that object show through
	 * getProperties.
	 */
	private Properties properties;
	
	public void setUsername(final String username) {
		this.username = username;
	}
	
	public void setPassword(final String password) {
		this.password = password;
	}
	
	public void setFrom(final String from) {
		this.from = from;
	}
	
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getFrom() {
		return from;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
}
