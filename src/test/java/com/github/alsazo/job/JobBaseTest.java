/*
 * Runs SampleJob on a real in-memory Quartz scheduler and checks how JobBase drives a run: it
 * marks a single-run type as running, calls run, saves the result to the trigger and to the type,
 * then finishes. One dynamic proxy stands in for both JobService and JobRunState and logs each
 * call it gets. A job listener puts each executed context on a queue, so the test waits for each
 * run to end before it inspects the log. The same trigger object is then changed between fires to
 * test the skip, non-single-run and failure paths.
 */
package com.github.alsazo.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

class JobBaseTest {

	/**
	 * Reads typed config values, with and without defaults, and stores them all as the job result.
	 * The expected result shows " 42 " trimmed to 42, a missing key giving its default, "1" read
	 * as true, "yes" read as false, a byte-only entry giving the String default but its bytes
	 * through getConfigBytes, the b64 entry coming back decoded, and missing bytes giving null.
	 */
	public static class SampleJob extends JobBase {
		@Override
		protected void run(JobExecutionContext ctx) throws Exception {
			// The fail flag makes run throw, so the last fire can check that onFinish is still
			// called.
			if (getConfigValue(Boolean.class, ctx, "fail", false)) {
				throw new Exception("fail");
			}
			ctx.setResult(Arrays.asList(getConfigValue(Integer.class, ctx, "n"), getConfigValue(Long.class, ctx, "none", 7L),
				getConfigValue(Boolean.class, ctx, "b"), getConfigValue(Boolean.class, ctx, "f", true),
				getConfigValue(String.class, ctx, "raw", "dflt"), new String(getConfigBytes(ctx, "raw")),
				new String(getConfigValue(byte[].class, ctx, "b64")), getConfigBytes(ctx, "none") == null));
		}
	}

	private static JobTypeDto type(Boolean singleRun, Boolean running) {
		JobTypeDto type = new JobTypeDto();
		type.setJobTypeId("TY1");
		type.setIsSingleRun(singleRun);
		type.setIsRunning(running);
		return type;
	}

	@Test
	void runsSavesResultSkipsWhileSingleRunTypeRunsAndReadsConfig() throws Exception {
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		boolean[] running = { false };
		// getJobTrigger returns a fresh stored trigger whose type reports running[0], so JobBase
		// always sees the latest state. Any other call is logged as "name firstArg lastArg", and a
		// Boolean second argument, as in setJobTypeIsRunning, updates running[0].
		Object peer = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JobService.class, JobRunState.class }, (proxy, method, args) -> {
			if (method.getName().equals("getJobTrigger")) {
				JobTriggerDto stored = new JobTriggerDto();
				stored.setIsSaveResult(true);
				stored.setJobType(type(true, running[0]));
				stored.getJobType().setIsSaveResult(true);
				return stored;
			}
			// For the save calls the last argument is the result JSON, so the log captures exactly
			// what was saved.
			calls.add(method.getName() + (args == null ? "" : " " + args[0] + " " + args[args.length - 1]));
			if (args != null && args[1] instanceof Boolean) {
				running[0] = (Boolean) args[1];
			}
			return null;
		});
		JobTriggerDto trigger = new JobTriggerDto();
		trigger.setJobTriggerId("TR1");
		trigger.setJobType(type(true, null));
		trigger.setConfigurations(Map.of("n", new JobConfig("n", " 42 "), "b", new JobConfig("b", "1"), "f", new JobConfig("f", "yes"),
			"raw", new JobConfig("raw", "raw".getBytes()), "b64", new JobConfig("b64", "aGk=")));

		Properties properties = new Properties();
		// A random instance name gives each run its own scheduler instead of one cached by the
		// factory under a shared name.
		properties.setProperty("org.quartz.scheduler.instanceName", "JobBaseTest-" + UUID.randomUUID());
		// A single worker thread runs the fires one at a time, so the log never mixes two runs.
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
		BlockingQueue<JobExecutionContext> done = new LinkedBlockingQueue<>();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "done";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
				done.add(context);
			}
		});
		// storeDurably is required to add a job that has no trigger; triggerJob then fires it once
		// on demand. The proxy is passed both as the service and as the run state.
		JobDetail job = JobBuilder.newJob(SampleJob.class).storeDurably()
			.usingJobData(new JobDataMap(Map.of(JobBase.TRIGGER, trigger, JobBase.SERVICE, peer, JobBase.RUNSTATE, peer))).build();
		scheduler.addJob(job, false);
		scheduler.start();
		try {
			String result = "[42,7,true,false,\"dflt\",\"raw\",\"hi\",true]";
			List<String> saved = List.of("onStart", "saveJobTriggerResult TR1 " + result, "saveJobTypeResult TY1 " + result, "onFinish");
			scheduler.triggerJob(job.getKey());
			assertNotNull(done.poll(10, TimeUnit.SECONDS));
			// For a single-run type the first call marks the type running, before the result is
			// saved.
			assertEquals("setJobTypeIsRunning TY1 true", calls.remove(0));
			assertEquals(saved, calls);

			calls.clear();
			// The stored type now reports running and is single-run, so the fire is skipped and no
			// call is made at all.
			running[0] = true;
			scheduler.triggerJob(job.getKey());
			assertNotNull(done.poll(10, TimeUnit.SECONDS));
			assertEquals(List.of(), calls);

			// With single-run off the job runs even though the stored type reports running, and
			// setJobTypeIsRunning is not called, so the log equals saved exactly.
			trigger.getJobType().setIsSingleRun(false);
			scheduler.triggerJob(job.getKey());
			assertNotNull(done.poll(10, TimeUnit.SECONDS));
			assertEquals(saved, calls);

			calls.clear();
			trigger.setConfigurations(Map.of("fail", new JobConfig("fail", "true")));
			scheduler.triggerJob(job.getKey());
			assertNotNull(done.poll(10, TimeUnit.SECONDS));
			assertEquals("onFinish", calls.get(calls.size() - 1));
		} finally {
			// Passing true waits for the running job to complete before the scheduler stops.
			scheduler.shutdown(true);
		}
	}

}
