/*
 * Serves several named caches from one object. afterPropertiesSet builds a LocalCacheHandler for
 * each configured group and stores it with its properties under the group name, and every public
 * method looks that entry up and forwards the call to its handler. Reads that run the loader, and
 * every put, also apply the group's expiry, converted from seconds to milliseconds.
 * afterPropertiesSet must finish before any other call; until then every call throws.
 */
package com.github.alsazo.cache;

import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.task.TaskHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

public class LocalCacheGroupHandler implements CacheGroupHandler, InitializingBean {

	/**
	 * Maps each trimmed group name to its handler and settings; filled once in afterPropertiesSet
	 * and only read afterwards.
	 */
	private Map<String, CacheGroupVariable> mapGroupVariables;
	/**
	 * Set to true only after every group has been built, so a build that throws partway leaves the
	 * object unusable.
	 */
	private boolean initialized 					= false;
	private TaskHandler taskHandler;
	private DataMapper dataMapper;
	private List<CacheGroupProperties> groups;
	
	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}
	
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}		
	
	public void setGroups(List<CacheGroupProperties> groups) {
		this.groups = groups;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		
		// At least one group is required. A missing DataMapper is replaced by one default instance
		// that all groups share.
		if (groups == null || groups.isEmpty()) {
			throw new Exception("groups is required");
		}
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl(false);
		}
		
		mapGroupVariables = new HashMap<>();
		
		for (CacheGroupProperties group : groups) {
			
			// Null or blank names are rejected and names are trimmed, so lookups must use the
			// trimmed form: a group configured as " users " is found only as "users".
			String name = group.getName() != null ? group.getName().trim() : "";
			
			if (name.isEmpty()) {
				throw new Exception("Cache group name is required");
			}
			
			// Duplicates are checked after trimming, so "a" and " a " collide.
			if (mapGroupVariables.containsKey(name)) {
				throw new Exception("Duplicate cache group name: " + name);
			}
			
			// Each group gets its own handler, while the DataMapper and TaskHandler are shared.
			// Because the handler is created with new rather than by Spring, its
			// afterPropertiesSet is called by hand here.
			LocalCacheHandler handler = new LocalCacheHandler();
			handler.setDataMapper(dataMapper);
			
			// A null Optional falls back to limit 0 and nullable false, the same values the
			// properties class starts with.
			handler.setLimit(group.getLimit() != null 	 ? group.getLimit().get()    : 0);
			handler.setNullable(group.getNullable() != null ? group.getNullable().get() : false);
			handler.setTaskHandler(taskHandler);
			handler.afterPropertiesSet();
			
			CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.handler 	  = handler;
			groupVariable.properties = group;
			
			mapGroupVariables.put(name, groupVariable);
			
		}
		
		this.initialized = true;
	}
	
	@Override
	public <T> T get(Class<T> clazz, String group, String key, Callable<T> value) {
		
		CacheGroupVariable groupVariable = getGroupVariable(group);
		// A one-element array lets the anonymous Callable record that the loader ran, since a
		// plain local variable cannot be assigned from inside it.
		final boolean[] loaded = new boolean[1];
		// When no loader is given, null is passed on and no expiry is applied.
		T result = groupVariable.handler.get(clazz, key, value == null ? null : new Callable<T>() {
			@Override
			public T call() throws Exception {
				loaded[0] = true;
				return value.call();
			}
		});
		// Expiry is applied only when the loader actually ran; a call that did not run it leaves
		// the key's expiry untouched. For example, an expiry of 30 leads to expire(key, 30000).
		if (loaded[0]) {
			groupVariable.handler.expire(key, groupVariable.properties.getExpiry() != null ? groupVariable.properties.getExpiry().get() * 1000L : 0);
		}
		return result;
	}

	@Override
	public <T> T get(Class<T> clazz, String group, String key) {
		return get(clazz, group, key, null);
	}

	@Override
	public <T> List<T> multiList(Class<T> clazz, String group, String... keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.handler.multiList(clazz, keys);
	}

	@Override
	public <T> Map<String, T> multiMap(Class<T> clazz, String group, String... keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.handler.multiMap(clazz, keys);
	}	
	
	@Override
	public <T> T put(Class<T> clazz, String group, String key, T value) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		T result = groupVariable.handler.put(clazz, key, value);
		// Every put applies the group expiry to the key again.
		groupVariable.handler.expire(key, groupVariable.properties.getExpiry() != null ? groupVariable.properties.getExpiry().get() * 1000L : 0);
		return result;
	}
	
	@Override
	public void expire(String group, String key, long milliseconds) {
		// Uses the caller's milliseconds directly instead of the group's configured expiry.
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.handler.expire(key, milliseconds);
	}
	
	@Override
	public void delete(String group, String key) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.handler.delete(key);
	}
	
	@Override
	public void multiDel(String group, String... keys) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.handler.multiDel(keys);
	} 
	
	@Override
	public int size(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.handler.size();
	}
	
	@Override
	public void clear(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.handler.clear();
	}
	
	@Override
	public List<String> keys(String group) {
		CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.handler.keys();
	}
	
	/**
	 * Shared entry point for all public methods: it fails when the object is not initialized, then
	 * looks the group up by exact name and throws a RuntimeException for an unknown or null group.
	 */
	private CacheGroupVariable getGroupVariable(String group) {
		initialized();
		CacheGroupVariable groupVariable = mapGroupVariables.get(group);
		if (groupVariable == null) {
			throw new RuntimeException("Cache group is not registered, for: " + group);
		}
		return groupVariable;
	}
	
	private void initialized() {
		if (!initialized) {
			throw new RuntimeException("LocalCacheGroupHandler not initialized; call afterPropertiesSet() before using it");
		}
	}

}
