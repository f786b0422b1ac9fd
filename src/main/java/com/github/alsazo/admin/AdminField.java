/*
 * A serializable bean describing one field of an entity. It holds the field's name and type, the
 * name of a related entity, and whether the relation loads lazily as an object or as a collection.
 * It also holds a format and column attributes: definition, length, nullability, scale and
 * precision. Every attribute is a String or a boxed type, so null can mean "not set", as distinct
 * from false or zero. The class has no logic of its own; it only carries values between the code
 * that fills it and the code that serializes it.
 */
package com.github.alsazo.admin;

import java.io.Serializable;

public class AdminField implements Serializable {

	private static final long serialVersionUID = 2561370824905219946L;
	
	private String name;
	private String type;
	private String entity;
	private Boolean lazyObject;
	private Boolean lazyCollection;
	private String format;
	private String columnDefinition;
	private Integer length;
	private Boolean nullable;
	private Integer scale;
	private Integer precision;
	
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(final String type) {
		this.type = type;
	}
	public String getEntity() {
		return entity;
	}
	public void setEntity(final String entity) {
		this.entity = entity;
	}
	public Boolean getLazyObject() {
		return lazyObject;
	}
	public void setLazyObject(final Boolean lazyObject) {
		this.lazyObject = lazyObject;
	}
	public Boolean getLazyCollection() {
		return lazyCollection;
	}
	public void setLazyCollection(final Boolean lazyCollection) {
		this.lazyCollection = lazyCollection;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(final String format) {
		this.format = format;
	}
	public String getColumnDefinition() {
		return columnDefinition;
	}
	public void setColumnDefinition(final String columnDefinition) {
		this.columnDefinition = columnDefinition;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(final Integer length) {
		this.length = length;
	}
	public Boolean getNullable() {
		return nullable;
	}
	public void setNullable(final Boolean nullable) {
		this.nullable = nullable;
	}
	public Integer getScale() {
		return scale;
	}
	public void setScale(final Integer scale) {
		this.scale = scale;
	}
	public Integer getPrecision() {
		return precision;
	}
	public void setPrecision(final Integer precision) {
		this.precision = precision;
	}
	
}
