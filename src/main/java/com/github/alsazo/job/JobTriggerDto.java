/*
 * Carries one trigger's schedule, save settings, last run and named configurations; JobBase keeps
 * it in the job data map, refreshes it from JobService before a run and updates it afterwards.
 */
package com.github.alsazo.job;

import java.io.Serializable;
import java.util.Map;

public class JobTriggerDto implements Serializable {

	private static final long serialVersionUID = 1905150892290897105L;
	
	/**
	 * Key JobBase passes to JobService when refreshing the trigger and saving its result.
	 */
	private String jobTriggerId;
	private JobGroupDto jobGroup;
	/**
	 * isValid rejects a run whose trigger has no job type.
	 */
	private JobTypeDto jobType;
	private String name;
	private String description;
	private String cronExpression;
	private Integer zoneOffsetSeconds;
	private Boolean isRunOnStartup;
	private Boolean isActive;
	/**
	 * Only TRUE makes save persist the trigger's result; isValid copies it from the stored trigger
	 * when non-null.
	 */
	private Boolean isSaveResult;
	/**
	 * Epoch milliseconds set by save when the result is saved.
	 */
	private Long lastRunTime;
	/**
	 * The job result as given when it is a String, JSON text otherwise, or null when there was
	 * none.
	 */
	private String lastRunData;
	/**
	 * Looked up by map key, not by JobConfig name, in getConfigValue and getConfigBytes; a null
	 * map behaves like an empty one.
	 */
	private Map<String, JobConfig> configurations;
	
	
	public String getJobTriggerId() {
		return jobTriggerId;
	}
	public void setJobTriggerId(String jobTriggerId) {
		this.jobTriggerId = jobTriggerId;
	}
	public JobGroupDto getJobGroup() {
		return jobGroup;
	}
	public void setJobGroup(JobGroupDto jobGroup) {
		this.jobGroup = jobGroup;
	}
	public JobTypeDto getJobType() {
		return jobType;
	}
	public void setJobType(JobTypeDto jobType) {
		this.jobType = jobType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCronExpression() {
		return cronExpression;
	}
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	public Integer getZoneOffsetSeconds() {
		return zoneOffsetSeconds;
	}
	public void setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
	}
	public Boolean getIsRunOnStartup() {
		return isRunOnStartup;
	}
	public void setIsRunOnStartup(Boolean isRunOnStartup) {
		this.isRunOnStartup = isRunOnStartup;
	}
	public Boolean getIsActive() {
		return isActive;
	}
	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}
	public Boolean getIsSaveResult() {
		return isSaveResult;
	}
	public void setIsSaveResult(Boolean isSaveResult) {
		this.isSaveResult = isSaveResult;
	}
	public Long getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
	public String getLastRunData() {
		return lastRunData;
	}
	public void setLastRunData(String lastRunData) {
		this.lastRunData = lastRunData;
	}
	public Map<String, JobConfig> getConfigurations() {
		return configurations;
	}
	public void setConfigurations(Map<String, JobConfig> configurations) {
		this.configurations = configurations;
	}
	
}
