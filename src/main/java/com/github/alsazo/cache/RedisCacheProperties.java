/*
 * Holds Redis connection settings and turns them into a Jedis-backed Spring connection factory.
 * createConnectionFactory reads type (default STANDALONE) to choose one of the nested Standalone,
 * Cluster or Sentinel settings. It builds that topology's configuration, optionally combines it
 * with a Client configuration, and then optionally copies Pool settings onto the new factory's
 * pool config. Each nested createConfig checks its own required fields and throws Exception with
 * the property name that is missing. Null, empty or non-positive optional values are skipped, so
 * the library defaults stay in force.
 */
package com.github.alsazo.cache;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class RedisCacheProperties {

	/*
	 * Redis Type
	 * 1: STANDALONE (by default)
	 * 2: CLUSTER
	 * 3: SENTINEL
	 */		
	private Integer type;	
	/**
	 * Only the block whose topology matches type is read; the other two may stay null.
	 */
	private Standalone standalone;
	private Cluster cluster;
	private Sentinel sentinel;
	
	/**
	 * Tri-state switch: TRUE requires pool, FALSE ignores pool even when set, null enables pooling
	 * exactly when pool is present.
	 */
	private Boolean enablePool;
	private Pool pool;
	
	/**
	 * Same tri-state rule as enablePool, applied to client.
	 */
	private Boolean enableClient;
	private Client client;
	
	private Boolean testOnStartup;
	
	/**
	 * Checks run in a fixed order: client, then topology, then pool. A missing client with
	 * enableClient=TRUE therefore fails before any topology checks, and a bad pool setup fails
	 * only after the factory is built. The factory is returned without being initialised here.
	 */
	public RedisConnectionFactory createConnectionFactory() throws Exception {
		int _type = Type.STANDALONE;
		if (type != null) {
			_type = type;
		}
		// Worked cases: enableClient=null with client set gives true; enableClient=false with
		// client set gives false; enableClient=true with client null throws.
		boolean isEnableClient = false;
		if (enableClient != null) {
			if (Boolean.TRUE.equals(enableClient)) {
				if (client == null) {
					throw new Exception("redis.client is required");
				}
				isEnableClient = true;
			}
		} else {
			isEnableClient = (client != null);
		}
		// Built before the switch so each topology branch can pass the same client settings to the
		// two-argument constructor.
		JedisClientConfiguration clientConfig = null;
		if (isEnableClient) {
			clientConfig = client.createConfig();
		}
		JedisConnectionFactory connectionFactory = null;
		switch (_type) {
			case Type.STANDALONE:
				if (standalone == null) {
					throw new Exception("redis.standalone is required");
				} else {
					RedisStandaloneConfiguration standaloneConfiguration = standalone.createConfig();
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(standaloneConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(standaloneConfiguration);
					}
				}
				break;
			case Type.CLUSTER:
				if (cluster == null) {
					throw new Exception("redis.cluster is required");
				} else {
					RedisClusterConfiguration clusterConfiguration = cluster.createConfig();
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(clusterConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(clusterConfiguration);
					}
				}
				break;
			case Type.SENTINEL:
				if (sentinel == null) {
					throw new Exception("redis.sentinel is required");
				} else {
					RedisSentinelConfiguration sentinelConfiguration = sentinel.createConfig();
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(sentinelConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(sentinelConfiguration);
					}
				}
				break;
			// Any value outside 1 to 3, for example type=4, is rejected instead of falling back to
			// standalone.
			default:
				throw new Exception("Unsupported redis.type: " + _type);
		}		
		// Pool settings are applied after construction because they are written into the factory's
		// own pool config object, which only exists once the factory is built.
		boolean isEnablePool = false;
		if (enablePool != null) {
			if (Boolean.TRUE.equals(enablePool)) {
				if (pool == null) {
					throw new Exception("redis.pool is required");
				}
				isEnablePool = true;
			}
		} else {
			isEnablePool = (pool != null);
		}
		if (isEnablePool) {
			// Mutates the factory's pool config in place; only the fields set in Pool change.
			pool.updatePoolConfig(connectionFactory.getPoolConfig());
		}
		return connectionFactory;
	}
	
	@Getter
	@Setter
	@ToString
	public static class Client {
		
		private String clientName;
		private Integer connectTimeout;
		private Integer readTimeout;
		private Boolean usePooling;
		private Boolean useSsl;
		
		/**
		 * Timeouts are read as milliseconds: connectTimeout=2000 becomes a 2-second Duration,
		 * while 0 or a negative value leaves the builder's default. usePooling and useSsl are
		 * switched on only when TRUE, so false and null both keep the builder's defaults.
		 */
		public JedisClientConfiguration createConfig() throws Exception {
			JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
			if (clientName != null && !clientName.isEmpty()) {
				builder.clientName(clientName);
			}
			if (connectTimeout != null && connectTimeout > 0) {
				builder.connectTimeout(Duration.ofMillis(connectTimeout));
			}
			if (readTimeout != null && readTimeout > 0) {
				builder.readTimeout(Duration.ofMillis(readTimeout));
			}
			if (Boolean.TRUE.equals(usePooling)) {
				builder.usePooling();
			}
			if (Boolean.TRUE.equals(useSsl)) {
				builder.useSsl();
			}
			return builder.build();
		}
			
	}
	
	@Getter
	@Setter
	@ToString
	public static class Pool {
		
		/*
		 * PoolConfig
		 */
		private Boolean blockWhenExhausted;
		private String  evictionPolicyClassName;
		private Long    evictorShutdownTimeoutMillis;
		private Boolean fairness;
		private Boolean jmxEnabled;
		private String  jmxNameBase;
		private String  jmxNamePrefix;
		private Boolean lifo;
		private Integer maxIdle;
		private Integer maxTotal;
		private Long    maxWaitMillis;
		private Long    minEvictableIdleTimeMillis;
		private Integer minIdle;
		private Integer numTestsPerEvictionRun;
		private Long    softMinEvictableIdleTimeMillis;
		private Boolean testOnBorrow;
		private Boolean testOnCreate;
		private Boolean testOnReturn;
		private Boolean testWhileIdle;
		private Long    timeBetweenEvictionRunsMillis;
		
		/**
		 * Booleans are copied whenever non-null, false included. Strings are copied only when
		 * non-empty. Numeric limits and times are copied only when greater than zero. So, for
		 * example, maxIdle=0 or minIdle=0 cannot be set through these properties and the pool's
		 * existing values remain.
		 */
		public void updatePoolConfig(GenericObjectPoolConfig<?> poolConfig) {
			if (blockWhenExhausted != null) {
				poolConfig.setBlockWhenExhausted(blockWhenExhausted);
			}
			if (evictionPolicyClassName != null && !evictionPolicyClassName.isEmpty()) {
				poolConfig.setEvictionPolicyClassName(evictionPolicyClassName);
			}
			if (evictorShutdownTimeoutMillis != null && evictorShutdownTimeoutMillis > 0) {
				poolConfig.setEvictorShutdownTimeoutMillis(evictorShutdownTimeoutMillis);
			}
			if (fairness != null) {
				poolConfig.setFairness(fairness);
			}
			if (jmxEnabled != null) {
				poolConfig.setJmxEnabled(jmxEnabled);
			}
			if (jmxNameBase != null && !jmxNameBase.isEmpty()) {
				poolConfig.setJmxNameBase(jmxNameBase);
			}
			if (jmxNamePrefix != null && !jmxNamePrefix.isEmpty()) {
				poolConfig.setJmxNamePrefix(jmxNamePrefix);
			}
			if (lifo != null) {
				poolConfig.setLifo(lifo);
			}
			if (maxIdle != null && maxIdle > 0) {
				poolConfig.setMaxIdle(maxIdle);
			}
			if (maxTotal != null && maxTotal > 0) {
				poolConfig.setMaxTotal(maxTotal);
			}
			if (maxWaitMillis != null && maxWaitMillis > 0) {
				poolConfig.setMaxWaitMillis(maxWaitMillis);
			}
			if (minEvictableIdleTimeMillis != null && minEvictableIdleTimeMillis > 0) {
				poolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
			}
			if (minIdle != null && minIdle > 0) {
				poolConfig.setMinIdle(minIdle);
			}
			if (numTestsPerEvictionRun != null && numTestsPerEvictionRun > 0) {
				poolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
			}
			if (softMinEvictableIdleTimeMillis != null && softMinEvictableIdleTimeMillis > 0) {
				poolConfig.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
			}
			if (testOnBorrow != null) {
				poolConfig.setTestOnBorrow(testOnBorrow);
			}
			if (testOnCreate != null) {
				poolConfig.setTestOnCreate(testOnCreate);
			}
			if (testOnReturn != null) {
				poolConfig.setTestOnReturn(testOnReturn);
			}
			if (testWhileIdle != null) {
				poolConfig.setTestWhileIdle(testWhileIdle);
			}
			if (timeBetweenEvictionRunsMillis != null && timeBetweenEvictionRunsMillis > 0) {
				poolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
			}
		}
		
	}
	
	@Getter
	@Setter
	@ToString
	public static class Sentinel {
		
		private List<String> nodes;
		private String       master;
		private Integer      database;
		private String       password;
		
		/**
		 * Each node entry has the form host:port. Blank entries are skipped. An entry without a
		 * colon or with a non-numeric port makes the method throw instead of being skipped.
		 */
		public RedisSentinelConfiguration createConfig() throws Exception {
			if (nodes == null || nodes.isEmpty()) {
				throw new Exception("redis.sentinel.nodes is required");
			}
			Set<RedisNode> _nodes = new HashSet<>();
			for (String node: nodes) {
				node = node.trim();
				if (node.isEmpty()) {
					continue;
				}
				String[] split = node.split(":");
				_nodes.add(new RedisNode(split[0].trim(), new Integer(split[1].trim())));
			}
			RedisSentinelConfiguration configuration = new RedisSentinelConfiguration();
			configuration.setSentinels(_nodes);
			// A null database keeps the default, but 0 and any other value are passed through
			// unchecked.
			if (database != null) {
				configuration.setDatabase(database);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			// With no master name the configuration is returned without one.
			if (master != null && !master.isEmpty()) {
				configuration.setMaster(master);
			}
			return configuration;
		}
		
	}
	
	@Getter
	@Setter
	@ToString
	public static class Cluster {
		
		private List<String> nodes;
		private Integer      maxRedirects;
		private String       password;
		
		/**
		 * Parses nodes with the same host:port rules as Sentinel.createConfig: blank entries are
		 * skipped, and malformed entries make the method throw.
		 */
		public RedisClusterConfiguration createConfig() throws Exception {
			if (nodes == null || nodes.isEmpty()) {
				throw new Exception("redis.cluster.nodes is required");
			}
			Set<RedisNode> _nodes = new HashSet<>();
			for (String node: nodes) {
				node = node.trim();
				if (node.isEmpty()) {
					continue;
				}
				String[] split = node.split(":");
				_nodes.add(new RedisNode(split[0].trim(), new Integer(split[1].trim())));
			}
			RedisClusterConfiguration configuration = new RedisClusterConfiguration();
			configuration.setClusterNodes(_nodes);
			// Only a positive redirect limit is applied; null, 0 or negative values keep the
			// library's own limit.
			if (maxRedirects != null && maxRedirects > 0) {
				configuration.setMaxRedirects(maxRedirects);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}
		
	}
	
	@Getter
	@Setter
	@ToString
	public static class Standalone {
		
		private String  host;
		private Integer port;
		private Integer database;
		private String  password;
		
		/**
		 * Unlike the node lists, host and port come from separate fields, so no parsing is needed.
		 */
		public RedisStandaloneConfiguration createConfig() throws Exception {
			// A null or whitespace-only host is treated as missing, and the trimmed value is what
			// gets stored.
			String _host = (host != null? host.trim(): "");
			if (_host.isEmpty()) {
				throw new Exception("redis.standalone.host is required");
			}
			Integer _port = port;
			// Port 0 or a negative port is rejected just like a missing one; no upper bound is
			// checked.
			if (_port == null || _port <= 0) {
				throw new Exception("redis.standalone.port is required or invalid value");
			}
			RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration();
			configuration.setHostName(_host);
			configuration.setPort(_port);
			if (database != null) {
				configuration.setDatabase(database);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}
		
	}
	
	/**
	 * Constants matching the integer values accepted in the type field and used as the switch
	 * cases in createConnectionFactory.
	 */
	public static class Type {
		public static final int STANDALONE = 1;
		public static final int CLUSTER    = 2;
		public static final int SENTINEL   = 3;
	}
	
}
