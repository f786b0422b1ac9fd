package com.github.alsazo.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.github.alsazo.cache.RedisCacheProperties.*;
import com.github.alsazo.cache.RedisCacheProperties.Pool;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.springframework.data.redis.connection.*;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.*;
import org.springframework.data.redis.serializer.RedisSerializer;

class RedisCacheHandlerTest {

	static final String RUN = "test-" + UUID.randomUUID() + ":";
	static RedisTemplate<String, byte[]> template;

	static RedisCacheProperties properties(int port) {
		Standalone s = new Standalone();
		s.setHost("127.0.0.1");
		s.setPort(port);
		RedisCacheProperties p = new RedisCacheProperties();
		p.setStandalone(s);
		p.setTestOnStartup(true);
		return p;
	}

	static RedisCacheHandler handler(String prefix, int limit, boolean nullable) throws Exception {
		RedisCacheHandler h = new RedisCacheHandler();
		h.setRedisTemplate(template);
		h.setPrefix(RUN + prefix);
		h.setLimit(limit);
		h.setNullable(nullable);
		h.afterPropertiesSet();
		return h;
	}

	static String message(Executable call) {
		return assertThrows(Exception.class, call).getMessage();
	}

	@BeforeAll
	static void connect() throws Exception {
		template = RedisCacheHelper.createRedisTemplate(properties(6379), true);
		template.setKeySerializer(RedisSerializer.string());
		template.setValueSerializer(RedisSerializer.byteArray());
	}

	@AfterAll
	static void cleanUp() throws Exception {
		template.delete(template.keys("*" + RUN + "*"));
		((JedisConnectionFactory) template.getConnectionFactory()).destroy();
	}

	@Test
	void putGetExpireAndDelete() throws Exception {
		RedisCacheHandler h = handler("a:", 0, true);
		h.put(ArrayList.class, "o", new ArrayList<>(List.of("x", 1)));
		assertEquals(List.of("x", 1), h.get(ArrayList.class, "o"));
		h.put(byte[].class, "b", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, h.get(byte[].class, "b"));
		h.put(String.class, "n", null);
		assertNull(h.get(String.class, "n", () -> "loaded"));
		assertTrue(template.hasKey(RUN + "a:n"));
		h.put(String.class, "s", "v");
		assertEquals(Arrays.asList("v", null, null), h.multiList(String.class, "s", "none", "n"));
		h.expire("s", 30);
		long ttl = template.getExpire(RUN + "a:s");
		assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);
		h.delete("s");
		h.multiDel("o", "b");
		assertEquals(Arrays.asList(null, null, null), h.multiList(String.class, "s", "o", "b"));
	}

	@Test
	void keysAndSizeFollowTheLimit() throws Exception {
		RedisCacheHandler h = handler("l:", 2, false);
		for (String k : new String[] {"a", "b", "a", "c"}) {
			h.put(String.class, k, k);
		}
		assertEquals(List.of(RUN + "l:a", RUN + "l:c"), h.keys());
		assertEquals(2, h.size());
		assertFalse(template.hasKey(RUN + "l:b"));
		h.delete("a");
		assertEquals(List.of(RUN + "l:c"), h.keys());
		h.clear();
		assertEquals(0, h.size());
		assertFalse(template.hasKey(RUN + "l:c"));
	}

	@Test
	void groupsKeepTheirOwnSettings() throws Exception {
		CacheGroupProperties one = new CacheGroupProperties();
		one.setName(RUN + "one:");
		one.setExpiry(Optional.of(30));
		CacheGroupProperties two = new CacheGroupProperties();
		two.setName(RUN + "two:");
		two.setLimit(Optional.of(1));
		two.setNullable(Optional.of(true));
		RedisCacheGroupHandler g = new RedisCacheGroupHandler();
		g.setRedisTemplate(template);
		g.setGroups(List.of(one, two));
		g.afterPropertiesSet();
		g.put(String.class, one.getName(), "k", "1");
		g.put(String.class, one.getName(), "n", null);
		g.put(String.class, two.getName(), "k", "2");
		g.put(String.class, two.getName(), "n", null);
		Map<String, String> map = new HashMap<>();
		map.put("k", "1");
		map.put("n", null);
		assertEquals(map, g.multiMap(String.class, one.getName(), "k", "n"));
		assertFalse(template.hasKey(one.getName() + "n"));
		assertTrue(template.getExpire(one.getName() + "k") > 0);
		assertEquals(-1, g.size(one.getName()));
		assertEquals(List.of(two.getName() + "n"), g.keys(two.getName()));
		assertEquals(-1, template.getExpire(two.getName() + "n"));
	}

	@Test
	void templateFromProperties() throws Exception {
		RedisCacheProperties p = properties(6379);
		Pool pool = new Pool();
		pool.setMaxTotal(3);
		p.setPool(pool);
		Client client = new Client();
		client.setClientName(RUN);
		client.setUsePooling(true);
		p.setClient(client);
		RedisTemplate<String, String> t = RedisCacheHelper.createRedisTemplate(p, true);
		JedisConnectionFactory f = (JedisConnectionFactory) t.getConnectionFactory();
		assertEquals("PONG", t.execute(RedisConnection::ping, true));
		assertEquals(3, f.getPoolConfig().getMaxTotal());
		assertEquals(RUN, f.getClientName());
		f.destroy();
		assertNotNull(message(() -> RedisCacheHelper.createRedisTemplate(properties(1), true)));
	}

	@Test
	void missingSettingsAndClusterOrSentinelNodes() throws Exception {
		RedisCacheProperties p = new RedisCacheProperties();
		assertEquals("redis.standalone is required", message(p::createConnectionFactory));
		p.setType(Type.CLUSTER);
		assertEquals("redis.cluster is required", message(p::createConnectionFactory));
		p.setType(Type.SENTINEL);
		assertEquals("redis.sentinel is required", message(p::createConnectionFactory));
		assertEquals("redis.standalone.host is required", message(new Standalone()::createConfig));
		assertEquals("redis.cluster.nodes is required", message(new Cluster()::createConfig));
		assertEquals("redis.sentinel.nodes is required", message(new Sentinel()::createConfig));
		List<String> nodes = List.of("127.0.0.1:7001", " 127.0.0.1 : 7002 ", "");
		Set<RedisNode> expected = Set.of(new RedisNode("127.0.0.1", 7001), new RedisNode("127.0.0.1", 7002));
		Cluster cluster = new Cluster();
		cluster.setNodes(nodes);
		cluster.setMaxRedirects(4);
		RedisClusterConfiguration cc = cluster.createConfig();
		assertEquals(expected, new HashSet<>(cc.getClusterNodes()));
		assertEquals(4, cc.getMaxRedirects());
		Sentinel sentinel = new Sentinel();
		sentinel.setNodes(nodes);
		sentinel.setMaster("main");
		RedisSentinelConfiguration sc = sentinel.createConfig();
		assertEquals(expected, new HashSet<>(sc.getSentinels()));
		assertEquals("main", sc.getMaster().getName());
	}
}
