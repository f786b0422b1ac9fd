/*
 * Hibernate id generator that keeps a preset id and otherwise returns a 20-digit string, made of a
 * 17-digit local timestamp in a reordered field sequence followed by a 3-digit counter. The
 * counter is static and atomic, so it is shared across instances and threads.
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

public class Serial20DigitGenerator extends UUIDGenerator {
	
	public final static String NAME 	 = "Serial20DigitGenerator";
	public final static String STRATEGY  = "com.github.alsazo.generator.Serial20DigitGenerator";
	
	/**
	 * Two digits each for day, hour, second, minute and month, four for the year and three for
	 * milliseconds, which makes 17 digits.
	 */
	private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddHHyyyyssmmSSSMM");
	private static AtomicLong atomicLong = new AtomicLong();
	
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
			id = createSerial();					
		}
		return id;
	}
	
	public static String createSerial() {
		String prefix = LocalDateTime.now().format(formatter);
		// Counter 1234 gives 234, and 5 is padded to 005, so one timestamp value allows 1000
		// distinct serials before they repeat.
		long number = atomicLong.getAndIncrement() % 1000;
		String suffix = StringUtils.leftPad(number + "", 3, '0');	
		return prefix + suffix;
	}
	
}
