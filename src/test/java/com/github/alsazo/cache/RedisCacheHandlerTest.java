package com.github.alsazo.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.cache.RedisCacheProperties.Cluster;
import com.github.alsazo.cache.RedisCacheProperties.Standalone;
import com.github.alsazo.task.TaskHandlerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

class RedisCacheHandlerTest {

	/**
	 * RUN ends with ':' and each handler's own prefix is appended to it, so raw Redis keys look
	 * like RUN + prefix + key.
	 */
	static final String RUN = "test-" + UUID.randomUUID() + ":";
	static RedisTemplate<String, byte[]> template;

	/**
	 * testOnStartup is set, so the last test expects template creation to fail when the port, such
	 * as 1, is unreachable.
	 */
	static RedisCacheProperties properties(int port) {
		Standalone standalone = new Standalone();
		standalone.setHost("127.0.0.1");
		standalone.setPort(port);
		RedisCacheProperties properties = new RedisCacheProperties();
		properties.setStandalone(standalone);
		properties.setTestOnStartup(true);
		return properties;
	}

	static RedisCacheHandler handler(String prefix, int limit, boolean nullable) throws Exception {
		RedisCacheHandler handler = new RedisCacheHandler();
		handler.setRedisTemplate(template);
		handler.setPrefix(RUN + prefix);
		handler.setLimit(limit);
		handler.setNullable(nullable);
		handler.afterPropertiesSet();
		return handler;
	}

	/**
	 * Returns the message of the Exception the call throws, and fails the test if nothing is
	 * thrown.
	 */
	static String message(Executable call) {
		return assertThrows(Exception.class, call).getMessage();
	}

	@BeforeAll
	static void connect() throws Exception {
		template = RedisCacheHelper.createRedisTemplate(properties(6379), true);
		// The string key serializer lets hasKey, getExpire and keys below take the plain prefixed
		// key text.
		template.setKeySerializer(RedisSerializer.string());
		template.setValueSerializer(RedisSerializer.byteArray());
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// The pattern matches every key holding RUN, including group keys, since group names start
		// with RUN.
		template.delete(template.keys("*" + RUN + "*"));
		((JedisConnectionFactory) template.getConnectionFactory()).destroy();
	}

	@Test
	void putGetExpireAndDelete() throws Exception {
		RedisCacheHandler handler = handler("a:", 0, true);
		// A list mixing a String and an Integer must come back equal, element types included.
		handler.put(ArrayList.class, "o", new ArrayList<>(List.of("x", 1)));
		assertEquals(List.of("x", 1), handler.get(ArrayList.class, "o"));
		handler.put(byte[].class, "b", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, handler.get(byte[].class, "b"));
		// On a nullable handler, null is stored as a real Redis key, so get returns null without
		// calling the loader.
		handler.put(String.class, "n", null);
		assertNull(handler.get(String.class, "n", () -> "loaded"));
		assertTrue(template.hasKey(RUN + "a:n"));
		handler.put(String.class, "s", "v");
		// Absent "none" and null-valued "n" both come back as null in their positions.
		assertEquals(Arrays.asList("v", null, null), handler.multiList(String.class, "s", "none", "n"));
		// The expiry is given in milliseconds: 30000 ms is 30 s, and getExpire reports seconds, so
		// the TTL must fall in (0, 30].
		handler.expire("s", 30000);
		long ttl = template.getExpire(RUN + "a:s");
		assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);
		handler.delete("s");
		handler.multiDel("o", "b");
		assertEquals(Arrays.asList(null, null, null), handler.multiList(String.class, "s", "o", "b"));
	}

	@Test
	void keysAndSizeFollowTheLimit() throws Exception {
		RedisCacheHandler handler = handler("l:", 2, false);
		// With limit 2, the puts a, b, a, c evict "b" from Redis itself. keys() returns full
		// prefixed Redis keys, not bare ones.
		for (String key : new String[] {"a", "b", "a", "c"}) {
			handler.put(String.class, key, key);
		}
		assertEquals(List.of(RUN + "l:a", RUN + "l:c"), handler.keys());
		assertEquals(2, handler.size());
		assertFalse(template.hasKey(RUN + "l:b"));
		handler.delete("a");
		assertEquals(List.of(RUN + "l:c"), handler.keys());
		// clear removes all of this handler's keys from Redis, not just its bookkeeping.
		handler.clear();
		assertEquals(0, handler.size());
		assertFalse(template.hasKey(RUN + "l:c"));

		// 20 concurrent puts stay under the limit of 100, so size must count all 20 and lose none
		// to a race.
		RedisCacheHandler wide = handler("w:", 100, false);
		List<Callable<String>> puts = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			String key = "k" + i;
			puts.add(() -> wide.put(String.class, key, key));
		}
		new TaskHandlerImpl().concurrent(puts);
		assertEquals(20, wide.size());
	}

	@Test
	void groupsKeepTheirOwnSettings() throws Exception {
		// "one" sets only an expiry of 30; "two" sets limit 1 and nullable.
		CacheGroupProperties one = new CacheGroupProperties();
		one.setName(RUN + "one:");
		one.setExpiry(Optional.of(30));
		CacheGroupProperties two = new CacheGroupProperties();
		two.setName(RUN + "two:");
		two.setLimit(Optional.of(1));
		two.setNullable(Optional.of(true));
		RedisCacheGroupHandler groupHandler = new RedisCacheGroupHandler();
		groupHandler.setRedisTemplate(template);
		groupHandler.setGroups(List.of(one, two));
		groupHandler.afterPropertiesSet();
		groupHandler.put(String.class, one.getName(), "k", "1");
		groupHandler.put(String.class, one.getName(), "n", null);
		groupHandler.put(String.class, two.getName(), "k", "2");
		groupHandler.put(String.class, two.getName(), "n", null);
		Map<String, String> map = new HashMap<>();
		map.put("k", "1");
		map.put("n", null);
		// In "one", which does not set nullable, a null put still shows as null in multiMap but
		// creates no Redis key.
		assertEquals(map, groupHandler.multiMap(String.class, one.getName(), "k", "n"));
		assertFalse(template.hasKey(one.getName() + "n"));
		// The group expiry applies both to direct puts and to values stored by a loader on a miss.
		assertTrue(template.getExpire(one.getName() + "k") > 0);
		groupHandler.get(String.class, one.getName(), "l", () -> "1");
		assertTrue(template.getExpire(one.getName() + "l") > 0);
		// The group with an expiry but no limit reports size -1.
		assertEquals(-1, groupHandler.size(one.getName()));
		// Under "two"'s limit of 1, "n" replaces "k". Its getExpire of -1 means Redis holds it
		// with no TTL.
		assertEquals(List.of(two.getName() + "n"), groupHandler.keys(two.getName()));
		assertEquals(-1, template.getExpire(two.getName() + "n"));
	}

	@Test
	void unreachableServerAndConfiguration() throws Exception {
		assertNotNull(message(() -> RedisCacheHelper.createRedisTemplate(properties(1), true)));
		assertEquals("redis.standalone is required", message(new RedisCacheProperties()::createConnectionFactory));
		Cluster cluster = new Cluster();
		// Node entries are trimmed around host and port, and the empty entry is skipped. The Set
		// comparison ignores node order.
		cluster.setNodes(List.of("127.0.0.1:7001", " 127.0.0.1 : 7002 ", ""));
		cluster.setMaxRedirects(4);
		RedisClusterConfiguration configuration = cluster.createConfig();
		assertEquals(Set.of(new RedisNode("127.0.0.1", 7001), new RedisNode("127.0.0.1", 7002)), new HashSet<>(configuration.getClusterNodes()));
		assertEquals(4, configuration.getMaxRedirects());
	}

}
