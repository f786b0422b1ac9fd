/*
 * Name and strategy strings for registering Hibernate's "uuid" generator.
 */
package com.github.alsazo.generator;

public class HbmStringGenerator {
	public final static String NAME	 	 = "hbm_uuid";
	public final static String STRATEGY  = "uuid";
}
