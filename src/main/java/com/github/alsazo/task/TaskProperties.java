/*
 * Holds the settings that TaskHandlerImpl copies into its shared ThreadPoolTaskExecutor. Each
 * setting is wrapped in Optional and starts with a default. Setters replace the whole Optional,
 * and a null or empty one makes that initialization throw, because each value is read with get().
 * With the defaults, the core size of 1 and a queue capacity of Integer.MAX_VALUE keep the pool at
 * one thread: a thread pool adds threads beyond the core size only when its queue is full.
 */
package com.github.alsazo.task;

import java.util.Optional;

public class TaskProperties {

	private Optional<Boolean> allowCoreThreadTimeOut = Optional.of(Boolean.FALSE);
	/**
	 * Zero means shutdown does not wait for running tasks to end.
	 */
	private Optional<Integer> awaitTerminationSeconds = Optional.of(0);
	private Optional<Integer> corePoolSize = Optional.of(1);
	private Optional<Boolean> daemon = Optional.of(Boolean.FALSE);
	/**
	 * Idle seconds before threads above the core size stop; core threads stay unless
	 * allowCoreThreadTimeOut is true.
	 */
	private Optional<Integer> keepAliveSeconds = Optional.of(60);
	private Optional<Integer> maxPoolSize = Optional.of(Integer.MAX_VALUE);
	private Optional<Integer> queueCapacity = Optional.of(Integer.MAX_VALUE);
	/**
	 * Fixed when the object is built, so instances made in different milliseconds name their
	 * threads differently.
	 */
	private Optional<String> threadNamePrefix = Optional.of("TaskHandler-"+System.currentTimeMillis()+"-");
	private Optional<Integer> threadPriority = Optional.of(Thread.NORM_PRIORITY);
	private Optional<Boolean> waitForJobsToCompleteOnShutdown = Optional.of(Boolean.FALSE);
	
	/**
	 * The argument is stored as given, including null, and is only read when the handler
	 * initializes.
	 */
	public void setAllowCoreThreadTimeOut(final Optional<Boolean> allowCoreThreadTimeOut) {
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
	}
	
	public void setAwaitTerminationSeconds(final Optional<Integer> awaitTerminationSeconds) {
		this.awaitTerminationSeconds = awaitTerminationSeconds;
	}
	
	public void setCorePoolSize(final Optional<Integer> corePoolSize) {
		this.corePoolSize = corePoolSize;
	}
	
	public void setDaemon(final Optional<Boolean> daemon) {
		this.daemon = daemon;
	}
	
	public void setKeepAliveSeconds(final Optional<Integer> keepAliveSeconds) {
		this.keepAliveSeconds = keepAliveSeconds;
	}
	
	public void setMaxPoolSize(final Optional<Integer> maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public void setQueueCapacity(final Optional<Integer> queueCapacity) {
		this.queueCapacity = queueCapacity;
	}
	
	public void setThreadNamePrefix(final Optional<String> threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
	}
	
	public void setThreadPriority(final Optional<Integer> threadPriority) {
		this.threadPriority = threadPriority;
	}
	
	public void setWaitForJobsToCompleteOnShutdown(final Optional<Boolean> waitForJobsToCompleteOnShutdown) {
		this.waitForJobsToCompleteOnShutdown = waitForJobsToCompleteOnShutdown;
	}

	public Optional<Boolean> getAllowCoreThreadTimeOut() {
		return allowCoreThreadTimeOut;
	}

	public Optional<Integer> getAwaitTerminationSeconds() {
		return awaitTerminationSeconds;
	}

	public Optional<Integer> getCorePoolSize() {
		return corePoolSize;
	}

	public Optional<Boolean> getDaemon() {
		return daemon;
	}

	public Optional<Integer> getKeepAliveSeconds() {
		return keepAliveSeconds;
	}

	public Optional<Integer> getMaxPoolSize() {
		return maxPoolSize;
	}

	public Optional<Integer> getQueueCapacity() {
		return queueCapacity;
	}

	public Optional<String> getThreadNamePrefix() {
		return threadNamePrefix;
	}

	public Optional<Integer> getThreadPriority() {
		return threadPriority;
	}

	public Optional<Boolean> getWaitForJobsToCompleteOnShutdown() {
		return waitForJobsToCompleteOnShutdown;
	}

}
