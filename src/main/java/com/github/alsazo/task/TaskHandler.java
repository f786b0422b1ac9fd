/*
 * Declares parallel runs of named or listed callables that return one TaskConcurrent outcome per
 * task. The overloads leave out the thread cap, the timeout or both, and execute takes runnables
 * without returning anything.
 */
package com.github.alsazo.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public interface TaskHandler {
	
	<T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit);
	
	<T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, long timeout, TimeUnit timeunit);
	
	<T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread);
	
	<T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables);
	
	<T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit);
	
	<T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, long timeout, TimeUnit timeunit);
	
	<T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread);
	
	<T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables);
	
	/**
	 * Accepts any number of runnables as varargs; no result or failure is handed back.
	 */
	void execute(Runnable ...tasks);
}
