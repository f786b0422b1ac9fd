/*
 * Entity whose primary key is the embedded Key value object, mapped to the code and yr columns,
 * and listed for administration as "keyed".
 */
package com.github.alsazo.sample;

import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityBase;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

@Entity
@Admin(name = "keyed")
public class Keyed extends EntityBase {
	@EmbeddedId
	public Key id;
	@Column(name = "label")
	public String label;

	@Embeddable
	public static class Key implements Serializable {
		@Column(name = "code")
		public String code;
		@Column(name = "yr")
		public Integer year;
		/**
		 * JPA compares embedded ids by value, so equals and hashCode both use code and year. Two
		 * keys with the same fields, nulls included, identify the same row.
		 */
		@Override
		public boolean equals(Object other) {
			return other instanceof Key && Objects.equals(code, ((Key) other).code) && Objects.equals(year, ((Key) other).year);
		}
		@Override
		public int hashCode() {
			return Objects.hash(code, year);
		}
	}
}
