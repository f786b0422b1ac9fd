/*
 * Mapped superclass combining the audit columns with a non-nullable is_deleted flag column that is
 * hidden from JSON.
 */
package com.github.alsazo.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class EntityAuditSoftDelete extends EntityAudit implements EntitySoftDelete {

	@JsonIgnore
	@Column(name = EntitySoftDelete.COLUMN_DELETE, nullable = false)
	private Character isDeleted;
	
	@Override
	public void setIsDeleted(final Character isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	@Override
	public Character getIsDeleted() {
		return isDeleted;
	}

	@Override
	public String toString() {
		// Prints only the flag, not the inherited audit fields.
		return "EntityAuditSoftDelete(isDeleted=" + this.getIsDeleted() + ")";
	}
	
}
