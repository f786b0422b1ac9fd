/*
 * Mutable holder for an entity's id description: its kind, its id field names and, for embedded
 * ids, the nested EntityInfo, all filled in by EntityInfo's constructor.
 */
package com.github.alsazo.info;

import com.github.alsazo.type.IdType;

import java.util.Set;

public class IdInfo {

	private IdType idType;
	private Set<String> fields;
	private EntityInfo embeddedIdInfo;
	
	public void setIdType(final IdType idType) {
		this.idType = idType;
	}
	
	public void setFields(final Set<String> fields) {
		this.fields = fields;
	}
	
	public void setEmbeddedIdInfo(final EntityInfo embeddedIdInfo) {
		this.embeddedIdInfo = embeddedIdInfo;
	}
	
	public IdType getIdType() {
		return idType;
	}
	
	public Set<String> getFields() {
		return fields;
	}
	
	public EntityInfo getEmbeddedIdInfo() {
		return embeddedIdInfo;
	}
	
}
