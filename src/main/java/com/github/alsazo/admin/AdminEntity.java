/*
 * Serializable description of one admin-exposed entity: its admin name, its id layout as an
 * AdminId and its field list, filled in by AdminHandlerImpl when it answers info requests.
 */
package com.github.alsazo.admin;

import java.io.Serializable;
import java.util.List;

public class AdminEntity implements Serializable {

	private static final long serialVersionUID = 8530886139161523300L;
	
	private String entity;
	private AdminId id;
	private List<AdminField> fields;
	
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public AdminId getId() {
		return id;
	}
	public void setId(AdminId id) {
		this.id = id;
	}
	public List<AdminField> getFields() {
		return fields;
	}
	public void setFields(List<AdminField> fields) {
		this.fields = fields;
	}
	
}
