package com.github.alsazo.cache;

class LocalCacheStore<V> {

	private V value;	
	private long expiry;
	
	public LocalCacheStore(V value, long expirySeconds) {
		this.value = value;
		setExpiry(expirySeconds);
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
	
	public void setExpiry(long expirySeconds) {
		if (expirySeconds > 0) {
			this.expiry = System.currentTimeMillis() + (expirySeconds * 1000);
		} else {
			this.expiry = 0;
		}
	}
	
	public V getValue() {
		return this.value;
	}
	
}
