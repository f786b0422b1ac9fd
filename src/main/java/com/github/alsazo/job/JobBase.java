/*
 * Serves as the base of Quartz jobs, reading the trigger, JobService, run state and Spring context
 * from the job detail's data map under the keys declared here. execute calls isValid, which
 * rejects runs lacking a trigger or type or whose single-run type is already running. It then
 * calls the optional onStart, the subclass's run and, in a finally block, save and onFinish. save
 * stores the result through JobService according to the save flags and writes the trigger back to
 * the data map.
 */
package com.github.alsazo.job;

import java.util.Map;

import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.util.TimeUtil;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;

public abstract class JobBase implements Job {

	/**
	 * Shared by all instances; save uses it to turn non-string results into JSON.
	 */
	private static final DataMapper mapper;
	
	/**
	 * Key untuk mengambil application context
	 * Value = org.springframework.context.ApplicationContext
	 */
	public static final String CONTEXT = "$CONTEXT";
	
	/**
	 * Key untuk mengambil job trigger context
	 * Value = com.github.alsazo.job.JobTriggerDto
	 */
	public static final String TRIGGER = "$TRIGGER";
	
	/**
	 * Key untuk mengambil job service
	 * Value = com.github.alsazo.job.JobService
	 */
	public static final String SERVICE = "$SERVICE";
	
	/**
	 * Key untuk mengambil run state job group
	 * Value = com.github.alsazo.job.JobRunState
	 */
	public static final String RUNSTATE = "$RUNSTATE";
	
	static {
		mapper = new DataMapperImpl();
	}
	
	/**
	 * Kerjakan tugas dari job
	 * 
	 * @param ctx 
	 * @throws Exception 
	 */
	protected abstract void run(JobExecutionContext ctx) throws Exception;
	
	/**
	 * Eksekusi job
	 * 
	 * @param ctx
	 */
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		// A rejected run returns outside the try block, so save is skipped and the flag held by
		// the execution already running stays set.
		boolean valid = this.isValid(ctx);
		if (!valid) {
			return;
		}
		JobRunState jobRunState = this.getRunState(ctx);
		if (jobRunState != null) {
			jobRunState.onStart();
		}
		try {
			this.run(ctx);
		} catch (Exception e) {
			// Quartz sees any failure as JobExecutionException, but only after save and onFinish
			// have run.
			throw new JobExecutionException(e);
		} finally {
			this.save(ctx);
			if (jobRunState != null) {
				jobRunState.onFinish();
			}
		}
	}
	
	/**
	 * Returns false only for a missing trigger or type, or for a stored single-run type that is
	 * already running.
	 */
	private boolean isValid(JobExecutionContext ctx) {
		JobTriggerDto ctxJobTrigger = this.getJobTrigger(ctx);
		if (ctxJobTrigger == null) {
			return false;
		}
		JobTypeDto ctxJobType = ctxJobTrigger.getJobType();
		if (ctxJobType == null) {
			return false;
		}
		// Only an explicit FALSE skips the lookup; a null value still goes through it.
		if (Boolean.FALSE.equals(ctxJobType.getIsSingleRun())) {
			return true;
		}
		JobService jobService = this.getJobService(ctx);
		// Reads the stored trigger so the running flag and last-run values come from JobService,
		// not from the data-map copy.
		JobTriggerDto jobTrigger = jobService.getJobTrigger(ctxJobTrigger.getJobTriggerId());
		if (jobTrigger != null) {
			JobTypeDto jobType = jobTrigger.getJobType();
			if (jobType != null) {
				if (Boolean.TRUE.equals(jobType.getIsSingleRun())) {
					if (Boolean.TRUE.equals(jobType.getIsRunning())) {
						return false;
					}
					// Set before run starts, so an overlapping execution of the same type is
					// rejected.
					jobService.setJobTypeIsRunning(jobType.getJobTypeId(), Boolean.TRUE);
				}
				// Only non-null stored values overwrite the context copy; nulls keep what it
				// already held.
				if (jobType.getIsSaveResult() != null) {
					ctxJobTrigger.getJobType().setIsSaveResult(jobType.getIsSaveResult());
				}
				if (jobType.getLastRunData() != null) {
					ctxJobType.setLastRunData(jobType.getLastRunData());
				}
				if (jobType.getLastRunTime() != null) {
					ctxJobType.setLastRunTime(jobType.getLastRunTime());
				}
				if (jobType.getLastRunTriggerId() != null) {
					ctxJobType.setLastRunTriggerId(jobType.getLastRunTriggerId());
				}
			}
			if (jobTrigger.getIsSaveResult() != null) {
				ctxJobTrigger.setIsSaveResult(jobTrigger.getIsSaveResult());
			}
			if (jobTrigger.getLastRunData() != null) {
				ctxJobTrigger.setLastRunData(jobTrigger.getLastRunData());
			}
			if (jobTrigger.getLastRunTime() != null) {
				ctxJobTrigger.setLastRunTime(jobTrigger.getLastRunTime());
			}
			this.updateJobTriggerContext(ctx, ctxJobTrigger);
		}
		// A trigger that JobService no longer returns does not block the run; the context copy is
		// used unchanged.
		return true;
	}
	
	private void save(JobExecutionContext ctx) {
		JobTriggerDto ctxJobTrigger = this.getJobTrigger(ctx);
		if (ctxJobTrigger == null) {
			return;
		}
		JobService jobService = this.getJobService(ctx);
		String lastRunTriggerId = ctxJobTrigger.getJobTriggerId();
		Long lastRunTime = TimeUtil.currentEpochMillis();
	
		String lastRunData = null;
		Object ctxResult = ctx.getResult();
		// A null result stays null, a String is kept as is, and any other object is written by the
		// mapper in JSON format.
		if (ctxResult != null) {
			if (ctxResult instanceof String) {
				lastRunData	= (String)ctxResult;
			} else {
				lastRunData	= JobBase.mapper.writeAsString(ctxResult, DataMapper.Format.JSON);
			}
		}
		
		// Null counts as off; the trigger's last-run fields change only when the result is
		// persisted.
		if (Boolean.TRUE.equals(ctxJobTrigger.getIsSaveResult())) {
			jobService.saveJobTriggerResult(lastRunTriggerId, lastRunTime, lastRunData);
			ctxJobTrigger.setLastRunTime(lastRunTime);
			ctxJobTrigger.setLastRunData(lastRunData);
		}
		
		JobTypeDto ctxJobType = ctxJobTrigger.getJobType();
		if (ctxJobType != null) {
			// Saving the type result passes isRunning FALSE, so one call stores the result and
			// resets the flag; otherwise a single-run type only gets the flag reset.
			if (Boolean.TRUE.equals(ctxJobType.getIsSaveResult())) {
				jobService.saveJobTypeResult(ctxJobType.getJobTypeId(), Boolean.FALSE, lastRunTime, lastRunTriggerId, lastRunData);
			} else if (Boolean.TRUE.equals(ctxJobType.getIsSingleRun())) {
				jobService.setJobTypeIsRunning(ctxJobType.getJobTypeId(), Boolean.FALSE);
			}
			// The context type copy takes the new values whether or not anything was persisted.
			ctxJobType.setLastRunData(lastRunData);
			ctxJobType.setLastRunTime(lastRunTime);
			ctxJobType.setLastRunTriggerId(lastRunTriggerId);
		}
		
		this.updateJobTriggerContext(ctx, ctxJobTrigger);
	}
	
	private void updateJobTriggerContext(JobExecutionContext ctx, JobTriggerDto jobTrigger) {
		ctx.getJobDetail().getJobDataMap().put(JobBase.TRIGGER, jobTrigger);
	}
	
	private JobRunState getRunState(JobExecutionContext ctx) {
		return (JobRunState)ctx.getJobDetail().getJobDataMap().get(JobBase.RUNSTATE);
	}
	
	protected ApplicationContext getApplicationContext(JobExecutionContext ctx) {
		return (ApplicationContext)ctx.getJobDetail().getJobDataMap().get(JobBase.CONTEXT);
	}
	
	protected JobTriggerDto getJobTrigger(JobExecutionContext ctx) {
		return (JobTriggerDto)ctx.getJobDetail().getJobDataMap().get(JobBase.TRIGGER);
	}
	
	protected JobService getJobService(JobExecutionContext ctx) {
		return (JobService)ctx.getJobDetail().getJobDataMap().get(JobBase.SERVICE);
	}
	
	/**
	 * Falls back to defaultValue when the trigger, its configurations or the named entry is
	 * missing; otherwise JobConfig.getValue does the conversion.
	 */
	protected <T> T getConfigValue(Class<T> type, JobExecutionContext ctx, String name, T defaultValue) {
		JobTriggerDto ctxJobTrigger = this.getJobTrigger(ctx);
		Map<String, JobConfig> configurations = ctxJobTrigger == null ? null : ctxJobTrigger.getConfigurations();
		if (configurations != null) {
			JobConfig config = configurations.get(name);
			if (config != null) {
				return config.getValue(type, defaultValue);
			}
		}
		return defaultValue;
	}
	
	protected <T> T getConfigValue(Class<T> type, JobExecutionContext ctx, String name) {
		return this.getConfigValue(type, ctx, name, null);
	}
	
	/**
	 * Returns the entry's raw bytes field, not a Base64 decoding of its value, or null when any
	 * lookup step finds nothing.
	 */
	protected byte[] getConfigBytes(JobExecutionContext ctx, String name) {
		JobTriggerDto ctxJobTrigger = this.getJobTrigger(ctx);
		Map<String, JobConfig> configurations = ctxJobTrigger == null ? null : ctxJobTrigger.getConfigurations();
		if (configurations != null) {
			JobConfig config = configurations.get(name);
			if (config != null) {
				return config.getBytes();
			}
		}
		return null;
	}
}
