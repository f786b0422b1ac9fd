/*
 * Describes the job type a trigger points to, with its single-run, running and result-saving flags
 * and the last run recorded for the type as a whole.
 */
package com.github.alsazo.job;

import java.io.Serializable;

public class JobTypeDto implements Serializable {
	
	private static final long serialVersionUID = -1557709433437423166L;
	
	private String jobTypeId;
	private String name;
	private String classname;
	private String description;
	/**
	 * Only an explicit FALSE lets isValid skip checking and setting isRunning through JobService.
	 */
	private Boolean isSingleRun;
	/**
	 * isValid reads this from the stored type, not the context copy, to reject overlapping runs.
	 */
	private Boolean isRunning;
	/**
	 * When TRUE, save stores the result on the type and resets isRunning in the same call.
	 */
	private Boolean isSaveResult;
	private Long lastRunTime;
	private String lastRunData;
	/**
	 * Id of the trigger whose run last wrote lastRunTime and lastRunData here.
	 */
	private String lastRunTriggerId;
	
	public String getJobTypeId() {
		return jobTypeId;
	}
	public void setJobTypeId(String jobTypeId) {
		this.jobTypeId = jobTypeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getIsSingleRun() {
		return isSingleRun;
	}
	public void setIsSingleRun(Boolean isSingleRun) {
		this.isSingleRun = isSingleRun;
	}
	public Boolean getIsRunning() {
		return isRunning;
	}
	public void setIsRunning(Boolean isRunning) {
		this.isRunning = isRunning;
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
	public String getLastRunTriggerId() {
		return lastRunTriggerId;
	}
	public void setLastRunTriggerId(String lastRunTriggerId) {
		this.lastRunTriggerId = lastRunTriggerId;
	}
	
}
