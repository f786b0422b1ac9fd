/*
 * Runs each batch of callables on a new fixed thread pool made for that call, waits for every
 * task, and wraps each value or failure in a TaskConcurrent. Runnables instead go to one shared
 * Spring pool, which afterPropertiesSet builds from TaskProperties, so it must run before execute.
 * The shorter concurrent overloads all delegate to the two four-argument forms, and there a null
 * timeunit means waiting without limit.
 */
package com.github.alsazo.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class TaskHandlerImpl implements TaskHandler, InitializingBean {

	/**
	 * Shared pool used only by execute; it stays null until afterPropertiesSet runs.
	 */
	private TaskExecutor taskExecutor;
	
	private TaskProperties taskProperties;
	
	public void setTaskProperties(TaskProperties taskProperties) {
		this.taskProperties = taskProperties;
	}

	/**
	 * Each setting is unwrapped with get(), so a null or empty Optional set on TaskProperties
	 * makes this method throw.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if(taskProperties == null) {
			taskProperties = new TaskProperties();
		}
		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(taskProperties.getAllowCoreThreadTimeOut().get());
		threadPoolTaskExecutor.setAwaitTerminationSeconds(taskProperties.getAwaitTerminationSeconds().get());
		threadPoolTaskExecutor.setCorePoolSize(taskProperties.getCorePoolSize().get());
		threadPoolTaskExecutor.setDaemon(taskProperties.getDaemon().get());
		threadPoolTaskExecutor.setKeepAliveSeconds(taskProperties.getKeepAliveSeconds().get());
		threadPoolTaskExecutor.setMaxPoolSize(taskProperties.getMaxPoolSize().get());
		threadPoolTaskExecutor.setQueueCapacity(taskProperties.getQueueCapacity().get());
		threadPoolTaskExecutor.setThreadNamePrefix(taskProperties.getThreadNamePrefix().get());
		threadPoolTaskExecutor.setThreadPriority(taskProperties.getThreadPriority().get());
		threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(taskProperties.getWaitForJobsToCompleteOnShutdown().get());
		// Initializes the pool; without this, the executor cannot run the tasks given to execute.
		threadPoolTaskExecutor.afterPropertiesSet();
		taskExecutor = threadPoolTaskExecutor;
	}
	
	@Override
	public <T> Map<String, TaskConcurrent<T>> concurrent(final Map<String, Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit) {
		// A positive maxThread wins; otherwise one thread per callable, at least 1 because
		// newFixedThreadPool rejects 0. For example, 5 callables with maxThread 0 give 5 threads,
		// and an empty map gives 1.
		Integer nThreads = (maxThread != null && maxThread > 0) ? maxThread : Math.max(callables.size(), 1);
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		Map<String, FutureTask<T>> tasks = new HashMap<>();
		// Submits every task before waiting on any, so up to nThreads run at once.
		for(String name : callables.keySet()) {
			FutureTask<T> task = new FutureTask<T>(callables.get(name));
			executor.execute(task);
			tasks.put(name, task);
		}
		Map<String, TaskConcurrent<T>> result = new HashMap<>();
		// Waits on tasks one after another, each get having its own full timeout, so the total
		// wait can approach timeout times the task count.
		for(String name : tasks.keySet()) {
			try {
				T value = null;
				if(timeunit != null) {
					value = tasks.get(name).get(timeout, timeunit);
				} else {
					value = tasks.get(name).get();
				}
				result.put(name, new TaskConcurrent<T>(value));
			} catch(Exception err) {
				result.put(name, new TaskConcurrent<T>(err));
			}
		}
		// Interrupts tasks still running after a timeout and drops unstarted ones, so the per-call
		// pool does not outlive the call.
		executor.shutdownNow();
		tasks.clear();
		return result;
	}

	
	@Override
	public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, long timeout, TimeUnit timeunit) {
		return concurrent(callables, null, timeout, timeunit);
	}

	@Override
	public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread) {
		// The null timeunit makes the full form block until each task ends, so the 0 timeout is
		// unused.
		return concurrent(callables, maxThread, 0, null);
		
	}

	@Override
	public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables) {
		return concurrent(callables, null, 0, null);
	}
	
	@Override
	public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit) {
		Integer nThreads = (maxThread != null && maxThread > 0) ? maxThread : Math.max(callables.size(), 1);
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		List<FutureTask<T>> tasks = new ArrayList<>();
		for(Callable<T> callable : callables) {
			FutureTask<T> task = new FutureTask<T>(callable);
			executor.execute(task);
			tasks.add(task);
		}
		// Outcomes are added in input order, so result index i matches callable index i.
		List<TaskConcurrent<T>> result = new ArrayList<>();
		for(FutureTask<T> task : tasks) {
			try {
				T value = null;
				if(timeunit != null) {
					value = task.get(timeout, timeunit);
				} else {
					value = task.get();
				}
				result.add(new TaskConcurrent<T>(value));
			} catch(Exception err) {
				result.add(new TaskConcurrent<T>(err));
			}
		}
		executor.shutdownNow();
		tasks.clear();
		return result;
	}

	
	@Override
	public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, long timeout, TimeUnit timeunit) {
		return concurrent(callables, null, timeout, timeunit);
	}

	@Override
	public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread) {
		return concurrent(callables, maxThread, 0, null);
	}


	@Override
	public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables) {
		return concurrent(callables, null, 0, null);
	}
	
	/**
	 * Hands each runnable to the shared pool and returns at once.
	 */
	@Override
	public void execute(Runnable... tasks) {
		for(Runnable task : tasks) {
			taskExecutor.execute(task);
		}
	}
	
}
