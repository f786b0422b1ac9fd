/*
 * JPA entity with a Long id generated by the persistence provider and a name column, listed for
 * administration as "counter".
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityBase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@Admin(name = "counter")
public class Counter extends EntityBase {
	@Id
	@GeneratedValue
	@Column(name = "id")
	public Long id;
	@Column(name = "name")
	public String name;
}
