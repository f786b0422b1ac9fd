/*
 * Stores each value in Redis under the prefix joined to the caller's key: as JSON bytes from
 * dataMapper, as the raw array for a byte[], or as the one-byte NULL marker when nullable allows
 * nulls. When prefix is non-empty and limit positive, a JSON list of stored keys under KEYS plus
 * prefix records put order, and addKey, delKey and clearKeys keep it in step and evict the oldest
 * keys past limit. Those list updates go through runTask, which serializes them on this instance
 * and may run them on taskHandler after the call returns. With tracking off, size returns -1, keys
 * returns null and clear removes nothing.
 */
package com.github.alsazo.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapper.Format;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.task.TaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public class RedisCacheHandler implements CacheHandler, InitializingBean {

	// marker stored in place of a null value
	private static final byte[] NULL = new byte[] {0};
	// key prefix of the entry holding the tracked key list of a prefix
	private static final String KEYS = "##__KEYS__##__@";
	
	private boolean initialized 					= false;
	private String prefix;
	private Boolean nullable;
	private Integer limit;
	private RedisTemplate<String, byte[]> redisTemplate;
	private DataMapper dataMapper;
	private TaskHandler taskHandler;
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}

	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}
	
	public RedisTemplate<String, byte[]> getRedisTemplate() {
		return this.redisTemplate;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (this.redisTemplate == null) {
			throw new Exception("redisTemplate is required");
		}
		if (this.dataMapper == null) {
			this.dataMapper = new DataMapperImpl(true);
		}
		// A null prefix becomes empty, which leaves keys unprefixed and turns key tracking off.
		this.prefix = (this.prefix != null ? this.prefix.trim() : "");
		if (this.nullable == null) {
			this.nullable = false;
		}
		if (this.limit == null || this.limit < 0) {
			this.limit = 0;
		}
		this.initialized = true;
	}
	
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		initialized();
		ValueOperations<String, byte[]> operations = this.redisTemplate.opsForValue();
		// Null means the key is absent or expired; a stored null comes back as the marker instead,
		// so the callable runs only on a real miss.
		byte[] value = operations.get(unique(key));
		if (value == null) {
			if (callable != null) {
				try {
					T t = callable.call();
					return put(type, key, t);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}
		if (value.length == 1 && value[0] == NULL[0]) {
			return null;
		}
		// byte[] values bypass dataMapper in both directions, matching how put stores them.
		if (byte[].class.isAssignableFrom(type)) {
			return (T)value;
		}
		return this.dataMapper.read(value, type);
	}
	
	@Override
	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}
	
	@Override
	public <T> List<T> multiList(Class<T> type, String ...keys) {
		initialized();
		ValueOperations<String, byte[]> operations = this.redisTemplate.opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			lkeys.add(unique(keys[i]));
		}
		// multiGet answers in key order with null for absent keys; a null reply for the whole call
		// is treated below as all misses.
		List<byte[]> values = operations.multiGet(lkeys);
		List<T> result = new ArrayList<>();
		if (values != null) {
			while(!values.isEmpty()) {
				byte[] value = values.remove(0);
				if (value != null) {
					if (value.length == 1 && value[0] == NULL[0]) {
						result.add(null);
					} else {
						if (byte[].class.isAssignableFrom(type)) {
							result.add((T)value);
						} else {
							T tval = this.dataMapper.read(value, type);
							result.add(tval);
						}
					}
				} else {
					result.add(null);
				}
			}
		} else {
			for (int i = 0; i < lkeys.size(); i++) {
				result.add(null);
			}
		}
		return result;
	}
	
	@Override
	public <T> Map<String, T> multiMap(Class<T> type, String...keys) {
		initialized();
		ValueOperations<String, byte[]> operations = this.redisTemplate.opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			lkeys.add(unique(keys[i]));
		}
		List<byte[]> values = operations.multiGet(lkeys);
		Map<String, T> result = new HashMap<>();
		if (values != null) {
			// i walks keys alongside the replies so each value lands under the caller's unprefixed
			// key; duplicate keys collapse.
			int i = 0;
			while(!values.isEmpty()) {
				byte[] value = values.remove(0);
				if (value != null) {
					if (value.length == 1 && value[0] == NULL[0]) {
						result.put(keys[i], null);
					} else {
						if (byte[].class.isAssignableFrom(type)) {
							result.put(keys[i], (T)value);
						} else {
							T tval = this.dataMapper.read(value, type);
							result.put(keys[i], tval);
						}
					}
				} else {
					result.put(keys[i], null);
				}
				i++;
			}
		} else {
			for (int i = 0; i < lkeys.size(); i++) {
				result.put(keys[i], null);
			}
		}
		return result;
	}
	
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		initialized();
		if (!Boolean.TRUE.equals(this.nullable) && value == null) {
			return value;
		}
		ValueOperations<String, byte[]> operations = this.redisTemplate.opsForValue();
		// The value is written before runTask tracks the key, so with a taskHandler the tracked
		// list can briefly lag behind the stored entries.
		byte[] bytes = (value != null ? (value instanceof byte[] ? (byte[]) value : this.dataMapper.writeAsBytes(value, Format.JSON)) : NULL);
		// A plain Redis SET, which also drops any time-to-live the key had.
		operations.set(unique(key), bytes);
		runTask(addKey(key));
		return value;
	}
	
	@Override
	public void expire(String key, long milliseconds) {
		initialized();
		// Zero or negative milliseconds leave the key's current time-to-live as it is.
		if (milliseconds > 0) {
			this.redisTemplate.expire(unique(key), milliseconds, TimeUnit.MILLISECONDS);
		}
	}
	
	@Override
	public void delete(String key) {
		initialized();
		this.redisTemplate.delete(unique(key));
		runTask(delKey(key));
	}
	
	@Override
	public void multiDel(String... keys) {
		initialized();
		List<String> lkeys = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			lkeys.add(unique(keys[i]));
		}
		this.redisTemplate.delete(lkeys);
		runTask(delKey(keys));
	}
	
	@Override
	public int size() {
		// Counts tracked keys; a key Redis has expired by time-to-live stays in the list until it
		// is evicted or deleted, so it is still counted.
		List<String> keys = keys();
		if (keys == null) {
			return -1;
		}
		return keys.size();
	}
	
	@Override
	public void clear() {
		runTask(clearKeys());
	}
	
	@Override
	public List<String> keys() {
		initialized();
		// Same on/off rule as the tracking tasks; when tracking is on but nothing has been
		// recorded yet, an empty list is returned.
		if (this.prefix.isEmpty() || this.limit == 0) {
			return null;
		}
		ValueOperations<String, byte[]> operations = this.redisTemplate.opsForValue();
		byte[] bytes = operations.get(KEYS + this.prefix);
		if (bytes == null) {
			return new ArrayList<>();
		}
		
		final TypeReference<ArrayList<String>> typeRef = new TypeReference<ArrayList<String>>() {};
		// Entries are full Redis keys, prefix included.
		return this.dataMapper.read(bytes, typeRef, Format.JSON);
	}
	
	
	private String unique(String key) {
		// Plain concatenation with no separator: prefix "users" and key "42" give "users42".
		return (this.prefix + key);
	}
	
	// tracks the key and evicts the oldest ones once the limit is exceeded
	private Runnable addKey(String key) {
		return new Runnable() {
			@Override
			public void run() {
				if (prefix.isEmpty() || limit == 0) {
					return;
				}
				// Example with limit 2 and list [users1, users2]: putting 3 gives [users1, users2,
				// users3], diff 1 moves users1 to list, [users2, users3] is saved and users1 is
				// then deleted from Redis.
				String ukey = unique(key);
				ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
				byte[] bytes = operations.get(KEYS + prefix);
				
				final TypeReference<ArrayList<String>> typeRef = new TypeReference<ArrayList<String>>() {};
				List<String> keys = (bytes != null ? dataMapper.read(bytes, typeRef, Format.JSON) : new ArrayList<String>());
				// Removing first moves a re-put key to the end, so it becomes newest.
				keys.remove(ukey);
				keys.add(ukey);
				
				int l = keys.size();
				List<String> list = new ArrayList<>();
				if (l > limit) {
					int diff = l - limit;
					
					for (int i = 0; i < diff; i++) {
						String k = keys.remove(0);
						list.add(k);
					}
				}
				// The trimmed list is saved before the evicted entries are deleted.
				operations.set(KEYS + prefix, dataMapper.writeAsBytes(keys, Format.JSON));
				if (!list.isEmpty()) {
					redisTemplate.delete(list);
				}
			}
		};
	}
	
	private Runnable delKey(String ...codes) {
		return new Runnable() {
			@Override
			public void run() {
				if (prefix.isEmpty() || limit == 0) {
					return;
				}
				ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
				byte[] bytes = operations.get(KEYS + prefix);
				if (bytes == null) {
					return;
				}
				
				final TypeReference<ArrayList<String>> typeRef = new TypeReference<ArrayList<String>>() {};
				List<String> keys = dataMapper.read(bytes, typeRef, Format.JSON);
				for (String code : codes) {
					keys.remove(unique(code));
				}
				operations.set(KEYS + prefix, dataMapper.writeAsBytes(keys, Format.JSON));
			}
		};
	}
	
	private Runnable clearKeys() {
		return new Runnable() {
			@Override
			public void run() {
				List<String> keys = keys();
				if (keys == null) {
					return;
				}
				// Only keys in the tracked list are deleted; the list is then reset to empty
				// rather than removed.
				redisTemplate.delete(keys);
				ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
				operations.set(KEYS + prefix, dataMapper.writeAsBytes(new ArrayList<String>(), Format.JSON));
			}
		};
	}
	
	private void runTask(Runnable task) {
		// limit 0 skips every tracking task, including the one clear relies on.
		if (this.limit == 0) {
			return;
		}
		if (task == null) {
			return;
		}
		// the tracked key list is read, changed and written back: one task at a time
		Runnable locked = new Runnable() {
			@Override
			public void run() {
				// The lock is this handler object, so it orders tasks of this instance in this
				// process only.
				synchronized (RedisCacheHandler.this) {
					task.run();
				}
			}
		};
		if (this.taskHandler != null) {
			// With a taskHandler the task may still be pending when the calling method returns.
			this.taskHandler.execute(locked);
		} else {
			locked.run();
		}
	}

	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException("RedisCacheHandler not initialized; call afterPropertiesSet() before using it");
		}
	}

	
}
