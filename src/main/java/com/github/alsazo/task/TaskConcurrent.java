/*
 * Carries one task's outcome, a result or a Throwable; the one-argument constructors leave the
 * other null, so check the throwable for failure.
 */
package com.github.alsazo.task;

public class TaskConcurrent<T> {

	private final Throwable throwable;
	
	private final T result;
	
	public TaskConcurrent(T result) {
		this(result, null);
	}
	
	public TaskConcurrent(Throwable throwable) {
		this(null, throwable);
	}
	
	public TaskConcurrent(T result, Throwable throwable) {
		this.result = result;
		this.throwable = throwable;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
	
	public T getResult() {
		return result;
	}

}
