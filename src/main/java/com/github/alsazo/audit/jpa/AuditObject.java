/*
 * JPA entity mapped to the __audit_object table, one row per audit record, holding auditor,
 * action, info and type strings, text content, optional binary data and a required entry number.
 * It extends EntityBase and exposes plain getters and setters that perform no checks.
 */
package com.github.alsazo.audit.jpa;

import com.github.alsazo.entity.EntityBase;
import com.github.alsazo.generator.StringIdGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "__audit_object")
public class AuditObject extends EntityBase {

	/**
	 * The string id is generated through StringIdGenerator when the row is persisted, and it must
	 * fit in 64 characters.
	 */
	@Id
	@GeneratedValue(generator = StringIdGenerator.NAME)
	@GenericGenerator(name = StringIdGenerator.NAME, strategy = StringIdGenerator.STRATEGY)
	@Column(name = "id", unique = true, nullable = false, length = 64 )
	private String id;
	
	@Column(name = "auditor")
	private String auditor;
	
	@Column(name = "action")
	private String action;
	
	@Column(name = "info")
	private String info;
	
	@Column(name = "type")
	private String type;
	
	/**
	 * Declared as TEXT, so content is not bound by the default column length that applies to
	 * auditor, action, info and type.
	 */
	@Column(name = "content", columnDefinition = "TEXT")
	private String content;
	
	@Lob
	@Column(name = "bytes")
	private byte[] bytes;
	
	/**
	 * entry has to be set before saving, because the column is NOT NULL.
	 */
	@Column(name = "entry", nullable = false)
	private Long entry;
	
	public void setId(final String id) {
		this.id = id;
	}
	
	public void setAuditor(final String auditor) {
		this.auditor = auditor;
	}
	
	public void setAction(final String action) {
		this.action = action;
	}
	
	public void setInfo(final String info) {
		this.info = info;
	}
	
	public void setType(final String type) {
		this.type = type;
	}
	
	public void setContent(final String content) {
		this.content = content;
	}
	
	public void setBytes(final byte[] bytes) {
		this.bytes = bytes;
	}
	
	public void setEntry(final Long entry) {
		this.entry = entry;
	}
	
	public String getId() {
		return id;
	}
	
	public String getAuditor() {
		return auditor;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getInfo() {
		return info;
	}
	
	public String getType() {
		return type;
	}
	
	public String getContent() {
		return content;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public Long getEntry() {
		return entry;
	}
	
}
