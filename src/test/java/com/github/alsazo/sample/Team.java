/*
 * Entity with a String id from HbmStringGenerator, a name, and the list of Person rows that point
 * to it, listed for administration as "team".
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityBase;
import com.github.alsazo.generator.HbmStringGenerator;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Admin(name = "team")
public class Team extends EntityBase {
	@Id
	@GeneratedValue(generator = HbmStringGenerator.NAME)
	@GenericGenerator(name = HbmStringGenerator.NAME, strategy = HbmStringGenerator.STRATEGY)
	@Column(name = "id")
	public String id;
	@Column(name = "name")
	public String name;
	/**
	 * mappedBy makes this the inverse side: Person.team and its team_id column own the link, so
	 * changes to this list alone are not written. The list is loaded lazily.
	 */
	@OneToMany(mappedBy = "team", fetch = FetchType.LAZY)
	public List<Person> persons;
}
