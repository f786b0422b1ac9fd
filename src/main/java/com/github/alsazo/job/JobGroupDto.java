/*
 * Serializable carrier for a job group's id, name, description and active flag, with plain
 * accessors and no checks.
 */
package com.github.alsazo.job;

import java.io.Serializable;

public class JobGroupDto implements Serializable {

	private static final long serialVersionUID = -4381602315417622208L;
	
	private String jobGroupId;
	private String name;
	private String description;
	/**
	 * A Boolean rather than a boolean, so an unset flag stays null instead of reading as false.
	 * Its accessors are getIsActive and setIsActive, so bean tools see the property as isActive.
	 */
	private Boolean isActive;
	
	public String getJobGroupId() {
		return jobGroupId;
	}
	public void setJobGroupId(final String jobGroupId) {
		this.jobGroupId = jobGroupId;
	}
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(final String description) {
		this.description = description;
	}
	public Boolean getIsActive() {
		return isActive;
	}
	public void setIsActive(final Boolean isActive) {
		this.isActive = isActive;
	}
	
}
