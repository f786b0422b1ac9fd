/*
 * A serializable bean describing an entity's id: its IdType, the names of its id fields, and an
 * AdminEntity describing the embedded id class.
 */
package com.github.alsazo.admin;

import com.github.alsazo.type.IdType;

import java.io.Serializable;
import java.util.Set;

public class AdminId implements Serializable {

	private static final long serialVersionUID = -1208570386125766283L;
	
	private IdType idType;
	private Set<String> fields;
	private AdminEntity embeddedId;
	
	public IdType getIdType() {
		return idType;
	}
	public void setIdType(final IdType idType) {
		this.idType = idType;
	}
	public Set<String> getFields() {
		return fields;
	}
	public void setFields(final Set<String> fields) {
		this.fields = fields;
	}
	public AdminEntity getEmbeddedId() {
		return embeddedId;
	}
	public void setEmbeddedId(final AdminEntity embeddedId) {
		this.embeddedId = embeddedId;
	}
	
}
