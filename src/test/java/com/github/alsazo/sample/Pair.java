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
	@Column(name = "a")
	public String a;
	@Id
	@Column(name = "b")
	public Integer b;
	@Column(name = "label")
	public String label;

	public static class Key implements Serializable {
		public String a;
		public Integer b;
		@Override
		public boolean equals(Object o) {
			return o instanceof Key && Objects.equals(a, ((Key) o).a) && Objects.equals(b, ((Key) o).b);
		}
		@Override
		public int hashCode() {
			return Objects.hash(a, b);
		}
	}
}
