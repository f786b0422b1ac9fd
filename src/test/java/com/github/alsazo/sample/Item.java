/*
 * Audited JPA entity whose String id comes from Serial20DigitGenerator. The generator is
 * registered through Hibernate's GenericGenerator under its NAME so that @GeneratedValue can refer
 * to it. The entity is marked @Audit and listed for administration as "item".
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.annotation.Audit;
import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.generator.Serial20DigitGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Audit
@Admin(name = "item")
public class Item extends EntityAudit {
	@Id
	@GeneratedValue(generator = Serial20DigitGenerator.NAME)
	@GenericGenerator(name = Serial20DigitGenerator.NAME, strategy = Serial20DigitGenerator.STRATEGY)
	@Column(name = "id")
	public String id;
	@Column(name = "label")
	public String label;
}
