/*
 * Hibernate id generator that keeps an entity's preset id and otherwise builds a string from the
 * current time, the zone offset in seconds and a rolling counter, preceded by the entity class's
 * IdPrefix value. configure() must run first to record the entity name that generate() uses to
 * read the current id. The counter and tail width are static, so all instances and threads share
 * them.
 */
package com.github.alsazo.generator;

import com.github.alsazo.annotation.IdPrefix;

import java.io.Serializable;
import java.time.OffsetDateTime;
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

public class OdtIdGenerator extends UUIDGenerator {
	
	public final static String NAME 	 = "OdtIdGenerator";
	public final static String STRATEGY  = "com.github.alsazo.generator.OdtIdGenerator";
	
	private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-QMMdde-HHmm-ssSSS");
	private static AtomicLong atomicLong = new AtomicLong();
	private static int tailLength = 4; 
	/**
	 * This is 10 to the tail length, and the counter is reduced modulo it so the tail fits its
	 * width; a width of 4 gives 10000.
	 */
	private static int tailNumber = (int)Math.pow(10, tailLength);
	
	private String entityName;
	
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
    	entityName = params.getProperty(ENTITY_NAME);
		super.configure(type, params, serviceRegistry);
	}
	
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = session.getEntityPersister(entityName, object).getIdentifier(object, session);
		// Only a null id or the literal string "null" counts as unset; any other value is returned
		// unchanged.
		if (id == null || "null".equals(id)) {
			IdPrefix idPrefix = object.getClass().getAnnotation(IdPrefix.class);
			String prefix = idPrefix != null ? idPrefix.value().trim() : "";
			id = createId(prefix);					
		}
		return id;
	}
	
	public static void setTailLength(int tailLength) {
		if (tailLength > 0) {
			OdtIdGenerator.tailLength = tailLength;
			OdtIdGenerator.tailNumber = (int)Math.pow(10, tailLength);
		}
	}
	
	public static String createId(String prefix) {
		OffsetDateTime odt = OffsetDateTime.now();
		String content = odt.format(formatter) + "-" + odt.getOffset().getTotalSeconds();	
		// With width 4, counter 12345 yields 2345, and 7 is padded to 0007 below; ids created in
		// one millisecond stay distinct only until the counter wraps.
		long number = atomicLong.getAndIncrement() % tailNumber;
		String suffix = StringUtils.leftPad(number + "", tailLength, '0');	
		return prefix + content + "-" + suffix;
	}
	
	public static String createId() {
		return createId("");
	}
	
}
