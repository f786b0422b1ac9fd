/*
 * Holds one cached value with an optional absolute deadline in epoch milliseconds, where 0 means
 * it never expires and the value counts as expired only once the current time passes the deadline.
 */
package com.github.alsazo.cache;

class LocalCacheStore<V> {

	private V value;	
	private long expiry;
	
	public LocalCacheStore(V value, long milliseconds) {
		this.value = value;
		setExpiry(milliseconds);
	}
	
	public LocalCacheStore(V value) {
		this(value, 0);
	}
	
	public boolean isExpired() {
		if (this.expiry == 0) {
			return false;
		}
		return System.currentTimeMillis() > this.expiry;
	}
	
	public void setExpiry(long milliseconds) {
		if (milliseconds > 0) {
			this.expiry = System.currentTimeMillis() + milliseconds;
		} else {
			this.expiry = 0;
		}
	}
	
	public V getValue() {
		return this.value;
	}
	
}
