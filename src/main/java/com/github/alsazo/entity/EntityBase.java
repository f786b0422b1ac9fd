/*
 * Serializable mapped superclass at the root of the entity hierarchy.
 */
package com.github.alsazo.entity;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class EntityBase implements Serializable {
	
}
