/*
 * Describes one entity field: the reflected Field, its column attributes, whether it is a lazy
 * object or a lazy collection, and the element type of a collection. The constructor looks up the
 * JsonFormat pattern once. convert later combines that pattern with the TypeConverter supplied
 * through setConverter to turn request text into the field's type. Reads and writes of the value
 * on an entity instance go straight through reflection.
 */
package com.github.alsazo.info;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.github.alsazo.admin.converter.TypeConverter;

import java.lang.reflect.Field;

public class FieldInfo {

	private final Field field;
	private final boolean lazyObject;
	private final boolean lazyCollection;
	private final Class<?> collectionGenericType;
	private final Boolean nullable;
	private final Integer length;
	private final Integer scale;
	private final Integer precision;
	private final String columnDefinition;
	private final String format;
	/**
	 * This is the only member not fixed at construction, so it can be swapped after the FieldInfo
	 * is built. It is null until setConverter runs.
	 */
	private TypeConverter converter;
	
	public FieldInfo(
		EntityInfo entityInfo,
		Field field, 
		String columnName, 
		boolean lazyObject, 
		boolean lazyCollection,
		Class<?> collectionGenericType,
		Boolean nullable, 
		Integer length, 
		Integer scale, 
		Integer precision, 
		String columnDefinition
	) {
		this.field					= field;
		this.lazyObject				= lazyObject;
		this.lazyCollection			= lazyCollection;
		this.collectionGenericType	= collectionGenericType;
		this.nullable				= nullable;
		this.length					= length;
		this.scale					= scale;
		this.precision				= precision;
		this.columnDefinition		= columnDefinition;
		this.format					= findFormat(field);
	}
	
	public String getName() {
		return field.getName();
	}
	
	public Class<?> getType() {
		return field.getType();
	}
	
	public Class<?> getCollectionGenericType() {
		return collectionGenericType;
	}
	
	/**
	 * Field.get boxes a primitive value, so an int field reads back as an Integer. It throws when
	 * the field is not accessible from this class.
	 */
	public Object getValue(Object object) throws Exception {
		return field.get(object);
	}
	
	/**
	 * Field.set unboxes for a primitive field, so null or a value of an unrelated type raises
	 * IllegalArgumentException.
	 */
	public void setValue(Object object, Object value) throws Exception {
		field.set(object, value);
	}
	
	public TypeConverter getConverter() {
		return converter;
	}
	
	public void setConverter(final TypeConverter converter) {
		this.converter = converter;
	}
	
	// Text to the field's type, with the field's format when it has one; the text itself when no converter is set
	public Object convert(String value) throws Exception {
		if (converter == null) {
			return value;
		}
		// A field without a pattern uses the one-argument convert. A blank pattern never arrives
		// here, because findFormat maps it to null.
		return format != null ? converter.convert(value, format) : converter.convert(value);
	}
	
	public boolean isLazyObject() {
		return lazyObject;
	}
	
	public boolean isLazyCollection() {
		return lazyCollection;
	}
	
	public String getFormat() {
		return format;
	}
	
	public String getColumnDefinition() {
		return columnDefinition;
	}
	
	public Integer getLength() {
		return length;
	}
	
	public Boolean getNullable() {
		return nullable;
	}
	
	public Integer getScale() {
		return scale;
	}
	
	public Integer getPrecision() {
		return precision;
	}
	
	// Pattern of a @JsonFormat on the field or on its getter
	private static String findFormat(Field field) {
		JsonFormat jsonFormat = field.getAnnotation(JsonFormat.class);
		if (jsonFormat == null) {
			// Only the first letter is upper-cased, so field birth is looked up as getBirth. An
			// isX getter for a boolean is not tried.
			String methodName = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
			try {
				// getMethod sees only public methods, inherited ones included. A missing getter
				// throws NoSuchMethodException, and the empty catch turns that into no format.
				jsonFormat = field.getDeclaringClass().getMethod("get" + methodName).getAnnotation(JsonFormat.class);
			} catch (Exception e) {}
		}
		// An annotation that sets only shape or timezone has an empty pattern and counts as no
		// format.
		if (jsonFormat == null || jsonFormat.pattern().isEmpty()) {
			return null;
		}
		return jsonFormat.pattern();
	}
	
}
