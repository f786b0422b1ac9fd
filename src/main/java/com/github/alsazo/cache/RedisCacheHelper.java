/*
 * Builds Spring Data Redis connection factories and RedisTemplate instances from
 * RedisCacheProperties. With initialize true each object gets its afterPropertiesSet call here;
 * with false the caller or the Spring container must make that call before use.
 */
package com.github.alsazo.cache;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

public final class RedisCacheHelper {

	private RedisCacheHelper() { }

	public static RedisConnectionFactory createRedisConnectionFactory(RedisCacheProperties properties, boolean initialize) throws Exception {
		final RedisConnectionFactory connectionFactory = properties.createConnectionFactory();
		if (initialize) {
			if (connectionFactory instanceof InitializingBean) {
				((InitializingBean)connectionFactory).afterPropertiesSet();
			}
		}
		if (Boolean.TRUE.equals(properties.getTestOnStartup())) {
			// When testOnStartup is true, opening and closing one connection makes an unreachable
			// server raise an exception here rather than on first use.
			connectionFactory.getConnection().close();
		}
		return connectionFactory;
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, boolean initialize) {
		RedisTemplate<K, V> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		if (initialize) {
			template.afterPropertiesSet();
		}
		return template;
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisCacheProperties properties, boolean initialize) throws Exception {
		final RedisConnectionFactory connectionFactory = createRedisConnectionFactory(properties, initialize);
		return createRedisTemplate(connectionFactory, initialize);
	}
	
}
