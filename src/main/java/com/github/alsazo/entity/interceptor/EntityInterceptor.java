/*
 * Empty marker supertype; listeners test each stored element against its subinterfaces.
 */
package com.github.alsazo.entity.interceptor;

public interface EntityInterceptor {
}
