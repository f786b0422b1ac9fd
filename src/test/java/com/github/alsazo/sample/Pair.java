/*
 * Entity with a composite key declared through @IdClass. The code and line fields are both marked
 * @Id, and the nested Key repeats them with the same names and types, which @IdClass needs to
 * match Key fields to entity ids. It is listed as "pair".
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityBase;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@Admin(name = "pair")
@IdClass(Pair.Key.class)
public class Pair extends EntityBase {
	@Id
	@Column(name = "code")
	public String code;
	@Id
	@Column(name = "line")
	public Integer line;
	@Column(name = "label")
	public String label;

	/**
	 * Key compares by value on code and line, so a lookup with a new Key instance finds the row
	 * stored under equal values.
	 */
	public static class Key implements Serializable {
		public String code;
		public Integer line;
		@Override
		public boolean equals(Object other) {
			return other instanceof Key && Objects.equals(code, ((Key) other).code) && Objects.equals(line, ((Key) other).line);
		}
		@Override
		public int hashCode() {
			return Objects.hash(code, line);
		}
	}
}
