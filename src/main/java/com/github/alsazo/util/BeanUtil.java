/*
 * Static helpers for Spring and Hibernate wiring. They provide a process-wide cache that builds
 * each named object once from a Callable and returns the stored instance afterward, copiers of
 * Hibernate settings out of a Spring Environment or a plain map, a filter registration builder and
 * a reflective thread stop. The cache map is the only shared state, and the class lock guards it.
 */
package com.github.alsazo.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.hibernate.HibernateException;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.env.Environment;
import org.springframework.web.filter.GenericFilterBean;

public final class BeanUtil {
	
	/**
	 * Keyed by a given name or a class's fully qualified name; no code here removes entries.
	 */
	private static final Map<String, Object> singletons = Collections.synchronizedMap(new HashMap<String, Object>());
	
	private BeanUtil() {}
	
	/**
	 * Runs under the class lock, so two threads cannot both build the same name. A callable that
	 * itself calls singleton re-enters the lock instead of deadlocking. The unchecked cast means a
	 * stored object of another type fails only where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T singleton(String name, Callable<T> callable) {
		T bean = (T) singletons.get(name);
		if(bean != null) return bean;
		if(callable != null) {
			try {
				bean = callable.call();
				// A null product counts as failure and is not cached; it surfaces, like any
				// callable exception, as a RuntimeException. With a null callable and no entry,
				// the method returns null.
				if(bean == null) {
					throw new Exception("Bean is null for name: " + name);
				}
				singletons.put(name, bean);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return bean;
	}
	
	public static <T> T singleton(String name) {
		return singleton(name, null);
	}
	
	/**
	 * Keys by clazz.getName(), so it shares an entry with the String overload called with that
	 * same fully qualified name.
	 */
	public static <T> T singleton(Class<T> clazz, Callable<T> callable) {
		return singleton(clazz.getName(), callable);
	}
	
	public static <T> T singleton(Class<T> clazz) {
		return singleton(clazz.getName(), null);
	}
	
	public static Map<String, Object> getHibernateProperties(Environment environment, String prefix) {
		try {
			Map<String, Object> properties = new HashMap<>();
			for(Field field : AvailableSettings.class.getDeclaredFields()) {
				field.setAccessible(true);
				// Reads each constant's static value as text and keeps only names starting with
				// hibernate. For a prefix p, the key hibernate.dialect is looked up as
				// p.hibernate.dialect. Absent properties are left out of the result.
				String key = field.get(null) + "";
				if(key.startsWith("hibernate.")) {
					Object value = environment.getProperty(prefix + "." + key);
					if(value != null) {
						properties.put(key, value);
					}
				}
			}
			return properties;
		} catch (Exception e) {
			throw new HibernateException(e);
		}
	}
	
	/**
	 * Same scan, but looks up the bare hibernate.* keys in the given map without any prefix; any
	 * reflection failure becomes a HibernateException.
	 */
	public static Map<String, Object> getHibernateProperties(Map<String, Object> environment) {
		try {
			Map<String, Object> properties = new HashMap<>();
			for(Field field : AvailableSettings.class.getDeclaredFields()) {
				field.setAccessible(true);
				String key = field.get(null) + "";
				if(key.startsWith("hibernate.")) {
					Object value = environment.get(key);
					if(value != null) {
						properties.put(key, value);
					}
				}
			}
			return properties;
		} catch (Exception e) {
			throw new HibernateException(e);
		}
	}
	
	/**
	 * Calls a method named stop1 that takes a Throwable and is declared on the thread's own
	 * runtime class, passing a new ThreadDeath; getDeclaredMethod ignores superclasses. Any
	 * failure, including no such method, is swallowed.
	 */
	public static void stopThread(Thread thread) {
    	if(thread == null) return;
    	try {
        	Method mtd = thread.getClass().getDeclaredMethod("stop1", Throwable.class);
	        mtd.setAccessible(true);
    	    mtd.invoke(thread, new ThreadDeath());
        } catch(Exception ignoredException) {}
    }
	
	public static <T extends GenericFilterBean> FilterRegistrationBean<T> createFilterBean(
			Environment environment,
			T filter,
			int order,
			String urlPattern
		) throws Exception {
		
		// The filter receives the environment before registration; the bean then maps it to one
		// URL pattern at the given order.
		filter.setEnvironment(environment);
		
		FilterRegistrationBean<T> bean = new FilterRegistrationBean<>();
		bean.setFilter(filter);
		bean.addUrlPatterns(urlPattern);
		bean.setOrder(order);
		
		return bean;
		
	}
	
}
