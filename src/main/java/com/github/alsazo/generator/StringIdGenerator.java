/*
 * Hibernate id generator that keeps a preset id and otherwise builds strings of the form
 * prefix.timestamp.counter. The prefix and suffix width are static settings shared by all
 * instances, so changing them affects every entity that uses this generator. The counter is one
 * atomic value for all callers.
 */
package com.github.alsazo.generator;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class StringIdGenerator extends UUIDGenerator {
	
	public final static String NAME 	 = "StringIdGenerator";
	public final static String STRATEGY  = "com.github.alsazo.generator.StringIdGenerator";
	
	private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	private static AtomicLong atomicLong = new AtomicLong();
	private static String prefix  	  = "";
	private static int suffixLength = 4; 
	/**
	 * This is 10 to the suffix length, recomputed together with it in setSuffixLength; the counter
	 * wraps at this value.
	 */
	private static int suffixNumber = (int)Math.pow(10, suffixLength);
	
	private String entityName;
	
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
    	entityName = params.getProperty(ENTITY_NAME);
		super.configure(type, params, serviceRegistry);
	}
	
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = session.getEntityPersister(entityName, object).getIdentifier(object, session);
		if (id == null || "null".equals(id)) {
			id = createId();					
		}
		return id;
	}
	
	public static void setPrefix(String prefix) {
		// Null becomes the empty string, which makes createId leave out both the prefix and its
		// dot.
		StringIdGenerator.prefix = prefix != null ? prefix.trim() : "";
	}
	
	public static String getPrefix() {
		return prefix;
	}
	
	public static void setSuffixLength(int suffixLength) {
		// Zero or negative widths are ignored, and the previous length and modulus stay in effect.
		if (suffixLength > 0) {
			StringIdGenerator.suffixLength = suffixLength;
			StringIdGenerator.suffixNumber = (int)Math.pow(10, suffixLength);
		}
	}
	
	public static String createId(String prefix) {
		String content = LocalDateTime.now().format(formatter);	
		long number = atomicLong.getAndIncrement() % suffixNumber;
		String suffix = StringUtils.leftPad(number + "", suffixLength, '0');	
		// With prefix "ORD" and width 4, counter 42 yields "ORD." plus the 17-digit timestamp plus
		// ".0042"; an empty prefix drops "ORD." entirely.
		return (!prefix.isEmpty() ? prefix + "." : "") + content + "." + suffix;
	}
	
	public static String createId() {
		return createId(prefix);
	}
	
}
