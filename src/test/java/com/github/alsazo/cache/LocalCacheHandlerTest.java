package com.github.alsazo.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class LocalCacheHandlerTest {

	static LocalCacheHandler handler(int limit, boolean nullable) throws Exception {
		LocalCacheHandler h = new LocalCacheHandler();
		h.setLimit(limit);
		h.setNullable(nullable);
		h.afterPropertiesSet();
		return h;
	}

	static CacheGroupProperties group(String name, int expiry, int limit, boolean nullable) {
		CacheGroupProperties g = new CacheGroupProperties();
		g.setName(name);
		g.setExpiry(Optional.of(expiry));
		g.setLimit(Optional.of(limit));
		g.setNullable(Optional.of(nullable));
		return g;
	}

	@Test
	void valuesAreCopiesAndTheLoaderRunsOnce() throws Exception {
		LocalCacheHandler h = handler(0, false);
		ArrayList<String> list = new ArrayList<>(List.of("a"));
		h.put(ArrayList.class, "k", list);
		list.add("b");
		h.get(ArrayList.class, "k").add("c");
		assertEquals(List.of("a"), h.get(ArrayList.class, "k"));
		AtomicInteger calls = new AtomicInteger();
		for (int i = 0; i < 2; i++) {
			assertEquals("v", h.get(String.class, "l", () -> calls.incrementAndGet() > 0 ? "v" : null));
		}
		assertEquals(1, calls.get());
	}

	@Test
	void nullIsKeptOnlyWhenNullable() throws Exception {
		for (boolean nullable : new boolean[] {true, false}) {
			LocalCacheHandler h = handler(0, nullable);
			h.put(String.class, "k", null);
			assertEquals(nullable ? null : "loaded", h.get(String.class, "k", () -> "loaded"));
		}
	}

	@Test
	void pastTheLimitTheOldestKeysGo() throws Exception {
		LocalCacheHandler h = handler(2, false);
		for (String k : new String[] {"a", "b", "a", "c"}) {
			h.put(String.class, k, k);
		}
		assertEquals(List.of("a", "c"), h.keys());
		assertEquals(2, h.size());
		assertNull(h.get(String.class, "b"));
	}

	@Test
	void expiryEndsAnEntry() throws Exception {
		LocalCacheHandler h = handler(5, false);
		for (String k : new String[] {"a", "b", "c"}) {
			h.put(String.class, k, k);
			h.expire(k, 1);
		}
		h.put(String.class, "d", "d");
		Thread.sleep(1600);
		assertNull(h.get(String.class, "a"));
		assertEquals(Arrays.asList(null, "d"), h.multiList(String.class, "b", "d"));
		assertEquals(Collections.singletonMap("c", null), h.multiMap(String.class, "c"));
		assertEquals(List.of("d"), h.keys());
	}

	@Test
	void groupsApplyTheirOwnSettings() throws Exception {
		LocalCacheGroupHandler g = new LocalCacheGroupHandler();
		g.setGroups(List.of(group("short", 1, 0, true), group("small", 0, 1, false)));
		g.afterPropertiesSet();
		g.put(String.class, "short", "k", null);
		g.put(String.class, "short", "j", "j");
		g.put(String.class, "small", "k", "1");
		g.put(String.class, "small", "j", "2");
		g.put(String.class, "small", "n", null);
		assertEquals(List.of("j"), g.keys("small"));
		assertNull(g.get(String.class, "short", "k", () -> "loaded"));
		Thread.sleep(1600);
		assertEquals("loaded", g.get(String.class, "short", "j", () -> "loaded"));
		assertEquals(-1, g.size("short"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> g.get(String.class, "other", "k"));
		assertEquals("Cache group is not registered, for: other", e.getMessage());
		LocalCacheGroupHandler empty = new LocalCacheGroupHandler();
		empty.setGroups(List.of());
		assertEquals("groups is required", assertThrows(Exception.class, empty::afterPropertiesSet).getMessage());
	}
}
