/*
 * Hooks JobBase calls before a job runs and after it finishes.
 */
package com.github.alsazo.job;

import java.util.concurrent.Callable;

public interface JobRunState {

	public Callable<Void> onStart();
	
	public Callable<Void> onFinish();
	
}
