/*
 * Keeps cached values in process memory, one LocalCacheStore per key in stores, while keys records
 * the order in which keys were last put. Each non-null value is copied on the way in and on the
 * way out by writing it to JSON and reading it back through dataMapper, so callers never hold the
 * cached instance. Expired entries are noticed and removed only when a read reaches them. After
 * each put that stores a value, limitKeys trims the oldest keys past limit, at once or on
 * taskHandler. afterPropertiesSet must run first, since get, put, the multi reads and expire throw
 * until it has.
 */
package com.github.alsazo.cache;

import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapper.Format;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.task.TaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

public class LocalCacheHandler implements CacheHandler, InitializingBean {

	/**
	 * Oldest put first, so eviction takes from index 0; the wrapped list is also the lock
	 * limitKeys holds while trimming.
	 */
	private final List<String> keys	= Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, LocalCacheStore> stores = Collections.synchronizedMap(new HashMap<String, LocalCacheStore>());
	
	private boolean initialized 			= false;
	private Boolean nullable;
	private Integer limit;
	private DataMapper dataMapper;
	private TaskHandler taskHandler;
	
	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}
	
	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

	/**
	 * A null or negative limit becomes 0, which turns eviction off and makes size return -1 and
	 * keys return null.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl(true);
		}
		if (nullable == null) {
			nullable = false;
		}
		if (limit == null || limit < 0) {
			limit = 0;
		}
		this.initialized = true;
	}
	
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		initialized();
		LocalCacheStore<T> store = stores.get(key);
		if (store != null && store.isExpired()) {
			delete(key);
			store = null;
		}
		if (store == null) {
			if (callable != null) {
				try {
					T t = callable.call();
					// The loaded value goes through put, so with nullable false a null is returned
					// but not stored, and the next get calls the callable again.
					return put(type, key, t);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}
		T value = store.getValue();
		if (value != null) {
			// return a copy so callers cannot modify the cached instance
			return dataMapper.read(dataMapper.writeAsBytes(value, Format.JSON), type);
		}
		return value;
	}
	
	@Override
	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}
	
	@Override
	public <T> List<T> multiList(Class<T> type, String ...keys) {
		initialized();
		List<T> result = new ArrayList<>();
		for (String key : keys) {
			// One result slot per key, in order; missing, expired and null-valued entries all give
			// null.
			LocalCacheStore<T> store = this.stores.get(key);
			if (store != null && store.isExpired()) {
				delete(key);
				store = null;
			}
			if (store != null) {
				T value = store.getValue();
				if (value != null) {
					T tval = this.dataMapper.read(this.dataMapper.writeAsBytes(value, Format.JSON), type);
					result.add(tval);
				} else {
					result.add(null);
				}
			} else {
				result.add(null);
			}
		}
		return result;
	}

	@Override
	public <T> Map<String, T> multiMap(Class<T> type, String ...keys) {
		initialized();
		// Duplicate keys collapse into a single map entry.
		Map<String, T> result	= new HashMap<>();
		for (String key : keys) {
			LocalCacheStore<T> store = this.stores.get(key);
			if (store != null && store.isExpired()) {
				delete(key);
				store = null;
			}
			if (store != null) {
				T value = store.getValue();
				if (value != null) {
					T tval = this.dataMapper.read(this.dataMapper.writeAsBytes(value, Format.JSON), type);
					result.put(key, tval);
				} else {
					result.put(key, null);
				}
			} else {
				result.put(key, null);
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
		// Removing before adding moves a re-put key to the end, so it counts as newest and is
		// evicted last.
		this.keys.remove(key);
		if (this.keys.add(key)) {
			T cvalue;
			if (value != null) {
				cvalue = this.dataMapper.read(this.dataMapper.writeAsBytes(value, Format.JSON), type);
			} else {
				cvalue = value;
			}
			// A fresh store replaces the old one, so a put clears any expiry set on the key.
			this.stores.put(key, new LocalCacheStore<T>(cvalue));
			runTask(limitKeys());
		}
		return value;
	}

	@Override
	public void expire(String key, long milliseconds) {
		initialized();
		LocalCacheStore store = this.stores.get(key);
		if (store != null) {
			// Positive milliseconds set a deadline counted from now; zero or negative removes the
			// expiry.
			store.setExpiry(milliseconds);
		}
	}
	
	@Override
	public void delete(String key) {
		this.keys.remove(key);
		this.stores.remove(key);
	}
	
	@Override
	public void multiDel(String... keys) {
		for (String key : keys) {
			delete(key);
		}
	}
	
	@Override
	public int size() {
		// With eviction off no count is kept for callers, so -1 is reported.
		if (limit == 0) {
			return -1;
		}
		return this.keys.size();
	}
	
	@Override
	public void clear() {
		this.keys.clear();
		this.stores.clear();
	}

	@Override
	public List<String> keys() {
		if (limit == 0) {
			return null;
		}
		return Collections.unmodifiableList(this.keys);
	}
	
	// drops the oldest keys once the limit is exceeded
	private Runnable limitKeys() {
		return new Runnable() {
			@Override
			public void run() {
				if (limit == 0) {
					return;
				}
				synchronized (keys) {
					int l = keys.size();
					// Example: limit 3 and five tracked keys give diff 2, so the two oldest keys
					// leave both keys and stores.
					if (l > limit) {
						int diff = l - limit;
						for (int i = 0; i < diff; i++) {
							String k = keys.remove(0);
							stores.remove(k);
						}
					}
				}
			}
		};
	}
	
	private void runTask(Runnable task) {
		if (taskHandler != null) {
			// With a taskHandler the trim may run after put returns, so the count can briefly
			// exceed limit.
			taskHandler.execute(task);
		} else {
			task.run();
		}
	}
	
	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException("LocalCacheHandler not initialized; call afterPropertiesSet() before using it");
		}
	}
	
}
