/*
 * Key-value operations on a single cache: typed reads with an optional loader, writes, expiry in
 * milliseconds, deletion, size, clearing, key listing, and bulk reads and deletes over several
 * keys.
 */
package com.github.alsazo.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public interface CacheHandler {

	<T> T get(Class<T> clazz, String key, Callable<T> value);
	
	<T> T get(Class<T> clazz, String key);
	
	<T> T put(Class<T> clazz, String key, T value);
	
	void expire(String key, long milliseconds);
	
	void delete(String key);
	
	int size();
	
	void clear();
	
	List<String> keys();
	
	<T> List<T> multiList(Class<T> clazz, String... keys);

	<T> Map<String, T> multiMap(Class<T> clazz, String... keys);

	void multiDel(String... keys);
	
}
