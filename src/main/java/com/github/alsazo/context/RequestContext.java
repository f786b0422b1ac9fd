/*
 * A per-thread map of named attributes. Code handling one request uses it to pass values, such as
 * the auditor or the session factory, to code further down the call chain without extra
 * parameters.
 */
package com.github.alsazo.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RequestContext {
	
	// One context per thread, shared with the threads it starts
	private static final ThreadLocal<RequestContext> CONTEXT = new InheritableThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};
	
	/**
	 * Synchronized because a child thread gets the same context object and may use the map at the
	 * same time as its parent.
	 */
	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	
	public static RequestContext currentContext() {
		return CONTEXT.get();
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	
}
