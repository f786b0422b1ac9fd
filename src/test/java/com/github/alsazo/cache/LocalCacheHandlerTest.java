/*
 * Exercises LocalCacheHandler: stored values are copies, a loader runs only on a miss, and a
 * stored null counts only when the handler is nullable. It also checks that a positive limit drops
 * the oldest keys and that per-key expiry ends entries. LocalCacheGroupHandler is then checked
 * with named groups that each carry their own expiry, limit and nullable setting, and it must
 * reject unknown group names and an empty group list. Each handler here is usable only after
 * afterPropertiesSet, which the helpers call last.
 */
package com.github.alsazo.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.alsazo.task.TaskConcurrent;
import com.github.alsazo.task.TaskHandlerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LocalCacheHandlerTest {

	static LocalCacheHandler handler(int limit, boolean nullable) throws Exception {
		LocalCacheHandler handler = new LocalCacheHandler();
		handler.setLimit(limit);
		handler.setNullable(nullable);
		handler.afterPropertiesSet();
		return handler;
	}

	/**
	 * Each setting is wrapped in Optional.of, so every group built here sets all three explicitly.
	 */
	static CacheGroupProperties group(String name, int expiry, int limit, boolean nullable) {
		CacheGroupProperties properties = new CacheGroupProperties();
		properties.setName(name);
		properties.setExpiry(Optional.of(expiry));
		properties.setLimit(Optional.of(limit));
		properties.setNullable(Optional.of(nullable));
		return properties;
	}

	@Test
	void valuesAreCopiesAndTheLoaderRunsOnce() throws Exception {
		LocalCacheHandler handler = handler(0, false);
		ArrayList<String> list = new ArrayList<>(List.of("a"));
		// The list changes after put, and the list returned by get is also changed, yet the cached
		// value stays ["a"]. So the handler both stores a copy and hands back copies.
		handler.put(ArrayList.class, "k", list);
		list.add("b");
		handler.get(ArrayList.class, "k").add("c");
		assertEquals(List.of("a"), handler.get(ArrayList.class, "k"));
		AtomicInteger calls = new AtomicInteger();
		for (int i = 0; i < 2; i++) {
			// The second get is a hit, so the loader, which counts its calls, ends at 1.
			assertEquals("v", handler.get(String.class, "l", () -> calls.incrementAndGet() > 0 ? "v" : null));
		}
		assertEquals(1, calls.get());
	}

	@Test
	void nullIsKeptOnlyWhenNullable() throws Exception {
		for (boolean nullable : new boolean[] {true, false}) {
			LocalCacheHandler handler = handler(0, nullable);
			handler.put(String.class, "k", null);
			// When nullable, the stored null is a hit and the loader is skipped. Otherwise the
			// null entry counts as absent, and "loaded" comes back.
			assertEquals(nullable ? null : "loaded", handler.get(String.class, "k", () -> "loaded"));
		}
	}

	@Test
	void pastTheLimitTheOldestKeysGo() throws Exception {
		LocalCacheHandler handler = handler(2, false);
		// With limit 2, the puts go a, b, a, c. Re-putting "a" makes it newer than "b", so adding
		// "c" pushes out "b" and leaves a, c.
		for (String key : new String[] {"a", "b", "a", "c"}) {
			handler.put(String.class, key, key);
		}
		assertEquals(List.of("a", "c"), handler.keys());
		assertEquals(2, handler.size());
		assertNull(handler.get(String.class, "b"));

		List<Runnable> trims = new ArrayList<>();
		// The replacement task handler collects trim tasks instead of running them, so two queued
		// trims can be run later, at the same time.
		handler.setTaskHandler(new TaskHandlerImpl() {
			@Override
			public void execute(Runnable... tasks) {
				trims.addAll(Arrays.asList(tasks));
			}
		});
		// 5000 puts far past the limit of 2 make sure at least two trims are queued for the lines
		// below.
		for (int i = 0; i < 5000; i++) {
			handler.put(String.class, "k" + i, "v");
		}
		// Running two trims concurrently must not throw. Afterwards only the two newest keys,
		// k4998 and k4999, remain.
		List<Callable<Object>> both = List.of(Executors.callable(trims.get(0)), Executors.callable(trims.get(1)));
		for (TaskConcurrent<Object> trim : new TaskHandlerImpl().concurrent(both)) {
			assertNull(trim.getThrowable());
		}
		assertEquals(List.of("k4998", "k4999"), handler.keys());
	}

	@Test
	void expiryEndsAnEntry() throws Exception {
		LocalCacheHandler handler = handler(5, false);
		for (String key : new String[] {"a", "b", "c"}) {
			handler.put(String.class, key, key);
			// Keys "a", "b" and "c" each get an expiry of 500, while "d" gets none. The 1600 sleep
			// is more than three times that.
			handler.expire(key, 500);
		}
		handler.put(String.class, "d", "d");
		Thread.sleep(1600);
		assertNull(handler.get(String.class, "a"));
		// multiList keeps argument positions and gives null for expired "b". multiMap keeps
		// expired "c" as a key mapped to null.
		assertEquals(Arrays.asList(null, "d"), handler.multiList(String.class, "b", "d"));
		assertEquals(Collections.singletonMap("c", null), handler.multiMap(String.class, "c"));
		// Expired keys also leave keys(), so only "d" is listed.
		assertEquals(List.of("d"), handler.keys());
	}

	@Test
	void groupsApplyTheirOwnSettings() throws Exception {
		LocalCacheGroupHandler groupHandler = new LocalCacheGroupHandler();
		// "short" has expiry 1, no limit and is nullable; "small" has no expiry, limit 1 and is
		// not nullable.
		groupHandler.setGroups(List.of(group("short", 1, 0, true), group("small", 0, 1, false)));
		groupHandler.afterPropertiesSet();
		groupHandler.put(String.class, "short", "k", null);
		groupHandler.put(String.class, "short", "j", "j");
		groupHandler.put(String.class, "small", "k", "1");
		groupHandler.put(String.class, "small", "j", "2");
		groupHandler.put(String.class, "small", "n", null);
		// In "small", "j" pushes out "k" under limit 1. The null for "n" is not kept because the
		// group is not nullable, so only "j" stays.
		assertEquals(List.of("j"), groupHandler.keys("small"));
		// "short" is nullable, so its stored null for "k" is returned and the loader never runs.
		assertNull(groupHandler.get(String.class, "short", "k", () -> "loaded"));
		groupHandler.get(String.class, "short", "m", () -> "first");
		Thread.sleep(1600);
		// After the wait outlasts the group's expiry of 1, "m" and "j" are gone and both loaders
		// run.
		assertEquals("again", groupHandler.get(String.class, "short", "m", () -> "again"));
		assertEquals("loaded", groupHandler.get(String.class, "short", "j", () -> "loaded"));
		// The expected size for "short", which has an expiry and limit 0, is -1 rather than a
		// count.
		assertEquals(-1, groupHandler.size("short"));
		// An unknown group name throws, naming the group. An empty group list fails
		// afterPropertiesSet.
		RuntimeException e = assertThrows(RuntimeException.class, () -> groupHandler.get(String.class, "other", "k"));
		assertEquals("Cache group is not registered, for: other", e.getMessage());
		LocalCacheGroupHandler empty = new LocalCacheGroupHandler();
		empty.setGroups(List.of());
		assertEquals("groups is required", assertThrows(Exception.class, empty::afterPropertiesSet).getMessage());
	}
}
