/*
 * Audited entity with a String id from StringIdGenerator, name and age columns, a birth date and a
 * lazily loaded many-to-one link to Team. It is listed for administration as "person".
 */
package com.github.alsazo.sample;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.generator.StringIdGenerator;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Admin(name = "person")
public class Person extends EntityAudit {
	@Id
	@GeneratedValue(generator = StringIdGenerator.NAME)
	@GenericGenerator(name = StringIdGenerator.NAME, strategy = StringIdGenerator.STRATEGY)
	@Column(name = "id")
	public String id;
	@Column(name = "name")
	public String name;
	@Column(name = "age")
	public Integer age;
	/**
	 * Jackson reads and writes birth as day/month/year separated by slashes instead of the ISO
	 * form, so JSON in that form must use this pattern.
	 */
	@JsonFormat(pattern = "dd/MM/yyyy")
	@Column(name = "birth")
	public LocalDate birth;
	/**
	 * team_id is the foreign key column that owns this link; Team.persons is its inverse side. The
	 * Team is loaded only when it is accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "team_id")
	public Team team;
}
