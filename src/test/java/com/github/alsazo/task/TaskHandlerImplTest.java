/*
 * Tests TaskHandlerImpl's concurrent overloads with a keyed batch, a list batch, empty batches, a
 * concurrency limit and a timeout, then tests the fire-and-forget execute. The handler is built
 * without Spring, so afterPropertiesSet is called by hand before any task is submitted.
 */
package com.github.alsazo.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskHandlerImplTest {

	@Test
	void runsConcurrentTasksAndExecutes() throws Exception {
		TaskHandlerImpl handler = new TaskHandlerImpl();
		handler.afterPropertiesSet();
		// Each task waits at a two-party barrier for the other, so both finishing within 20
		// seconds shows they ran at the same time; run one after the other, the first would time
		// out. await returns an arrival index of 0 or 1, so the results are "0a"/"1a" and
		// "0b"/"1b", which is why the check uses endsWith.
		CyclicBarrier both = new CyclicBarrier(2);
		Map<String, TaskConcurrent<String>> map = handler.concurrent(Map.<String, Callable<String>>of(
				"a", () -> both.await(20, TimeUnit.SECONDS) + "a",
				"b", () -> both.await(20, TimeUnit.SECONDS) + "b"));
		assertTrue(map.get("a").getResult().endsWith("a") && map.get("b").getResult().endsWith("b"), map.toString());
		// An empty map gives an empty map and an empty list gives an empty list.
		assertEquals(Map.of(), handler.concurrent(Map.<String, Callable<String>>of()));
		assertEquals(List.of(), handler.concurrent(List.<Callable<String>>of()));

		// most records the highest count of tasks running at once. With a limit of 1, three 50 ms
		// tasks must never overlap, so the peak stays 1.
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		Callable<Integer> counted = () -> {
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			Thread.sleep(50);
			return running.decrementAndGet();
		};
		List<TaskConcurrent<Integer>> limited = handler.concurrent(List.of(counted, counted, counted), 1);
		assertEquals(3, limited.size());
		assertEquals(1, most.get());

		// The slow task sleeps 3000 ms, far past the 300 ms limit. Its entry keeps a null result
		// and a TimeoutException, while the fast task's result is still returned.
		List<TaskConcurrent<String>> timed = handler.concurrent(List.<Callable<String>>of(() -> "fast",
				() -> { Thread.sleep(3000); return "slow"; }), 300, TimeUnit.MILLISECONDS);
		assertEquals("fast", timed.get(0).getResult());
		assertNull(timed.get(1).getResult());
		assertInstanceOf(TimeoutException.class, timed.get(1).getThrowable());

		CountDownLatch done = new CountDownLatch(2);
		// execute only submits the runnables, so the latch waits until both have counted down.
		handler.execute(done::countDown, done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

}
