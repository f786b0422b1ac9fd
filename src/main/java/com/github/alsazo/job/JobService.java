/*
 * Stores job groups, triggers and types; JobBase uses the trigger lookup, the running flag setter
 * and both result savers.
 */
package com.github.alsazo.job;

import java.util.List;

public interface JobService {

	public List<JobGroupDto> getJobGroups(final String jobGroupName, final Boolean isActive, final String... jobTypeIds);
	
	public List<JobGroupDto> getJobGroups(final String jobGroupName, String... jobTypeIds);
	
	public JobTriggerDto getJobTrigger(final String jobTriggerId);

	public void setJobTypeIsRunning(final String jobTypeId, final Boolean isRunning);

	public void resetAllJobTypeRunning();
	
	/**
	 * JobBase calls this after a run with isRunning FALSE instead of a separate flag reset.
	 */
	public void saveJobTypeResult(final String jobTypeId, final Boolean isRunning, final Long lastRunTime, final String lastRunTriggerId, final String lastRunData);
	
	public void saveJobTriggerResult(final String jobTriggerId, final Long lastRunTime, final String lastRunData);
}
