/*
 * A persisted memo with a generated string id and a title, exposed to the admin API under the name
 * memo and recorded in the audit trail. Its audit and soft-delete columns come from
 * EntityAuditSoftDelete, which lets AdminHelper.builder leave out rows flagged deleted.
 */
package com.github.alsazo.example;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.annotation.Audit;
import com.github.alsazo.entity.EntityAuditSoftDelete;
import com.github.alsazo.generator.StringIdGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "memo")
@Admin(name = "memo")
@Audit
public class Memo extends EntityAuditSoftDelete {

	private static final long serialVersionUID = 4818503962715373201L;

	/**
	 * StringIdGenerator produces the id on insert, and the column holds at most 64 characters.
	 */
	@Id
	@GeneratedValue(generator = StringIdGenerator.NAME)
	@GenericGenerator(name = StringIdGenerator.NAME, strategy = StringIdGenerator.STRATEGY)
	@Column(name = "id", length = 64)
	private String id;
	
	@Column(name = "title")
	private String title;
	
	public void setId(final String id) {
		this.id = id;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
}
