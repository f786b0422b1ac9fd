/*
 * Audited, soft-deletable entity whose String id comes from OdtIdGenerator and which carries
 * @IdPrefix("N-"); it is listed for administration as "note". The text column is available both as
 * a public field and through the getter and setter below it.
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.annotation.IdPrefix;
import com.github.alsazo.entity.EntityAuditSoftDelete;
import com.github.alsazo.generator.OdtIdGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Admin(name = "note")
@IdPrefix("N-")
public class Note extends EntityAuditSoftDelete {
	@Id
	@GeneratedValue(generator = OdtIdGenerator.NAME)
	@GenericGenerator(name = OdtIdGenerator.NAME, strategy = OdtIdGenerator.STRATEGY)
	@Column(name = "id")
	public String id;
	@Column(name = "text")
	public String text;
	// the revival of a deleted row copies bean properties
	public String getText() {
		return text;
	}
	public void setText(final String text) {
		this.text = text;
	}
}
