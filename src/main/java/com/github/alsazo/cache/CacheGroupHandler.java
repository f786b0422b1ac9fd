/*
 * Offers the same cache operations as CacheHandler, but each call first names a group, so several
 * independent caches are reached through one object.
 */
package com.github.alsazo.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public interface CacheGroupHandler {
		
	<T> T get(Class<T> clazz, String group, String key, Callable<T> value);
	
	<T> T get(Class<T> clazz, String group, String key);
	
	<T> T put(Class<T> clazz, String group, String key, T value);
	
	/**
	 * The time here is in milliseconds, while a group's configured expiry is in seconds.
	 */
	void expire(String group, String key, long milliseconds);
	
	void delete(String group, String key);
	
	int size(String group);
	
	void clear(String group);
	
	List<String> keys(String group);
	
	<T> List<T> multiList(Class<T> clazz, String group, String... keys);

	<T> Map<String, T> multiMap(Class<T> clazz, String group, String... keys);

	void multiDel(String group, String... keys);
				
}
