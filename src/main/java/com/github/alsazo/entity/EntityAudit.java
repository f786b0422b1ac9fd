/*
 * Mapped superclass that adds created and updated user and timestamp columns to any entity
 * extending it. The timestamp columns are not nullable, so both must be set before the row is
 * written. The two user fields stay out of JSON, while the timestamps are serialized.
 */
package com.github.alsazo.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class EntityAudit extends EntityBase {

	/**
	 * Each Java field name is paired with its column name, so the column annotations below and
	 * other code share one spelling.
	 */
	public static final String FIELD_CREATED_BY = "createdBy";
	public static final String COLUMN_CREATED_BY = "created_by";
	
	public static final String FIELD_CREATED_ON = "createdOn";
	public static final String COLUMN_CREATED_ON = "created_on";
	
	public static final String FIELD_UPDATED_BY = "updatedBy";
	public static final String COLUMN_UPDATED_BY = "updated_by";
	
	public static final String FIELD_UPDATED_ON = "updatedOn";
	public static final String COLUMN_UPDATED_ON = "updated_on";
	
	@JsonIgnore
	@Column(name = COLUMN_CREATED_BY)
	private String createdBy;
	
	@Column(name = COLUMN_CREATED_ON, nullable = false)
	private Long createdOn;
	
	@JsonIgnore
	@Column(name = COLUMN_UPDATED_BY)
	private String updatedBy;
	
	@Column(name = COLUMN_UPDATED_ON, nullable = false)
	private Long updatedOn;
	
	public void setCreatedBy(final String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedOn(final Long createdOn) {
		this.createdOn = createdOn;
	}

	public void setUpdatedBy(final String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public void setUpdatedOn(final Long updatedOn) {
		this.updatedOn = updatedOn;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Long getCreatedOn() {
		return createdOn;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public Long getUpdatedOn() {
		return updatedOn;
	}

	@Override
	public String toString() {
		// Lists only the four audit fields.
		return "EntityAudit(createdBy=" + this.getCreatedBy() 
			 + ", createdOn=" + this.getCreatedOn() 
			 + ", updatedBy=" + this.getUpdatedBy() 
			 + ", updatedOn=" + this.getUpdatedOn() + ")";
	}
	
}
