/*
 * Pairs one group's settings with the LocalCacheHandler built for it.
 */
package com.github.alsazo.cache;

class CacheGroupVariable {
	
	public CacheGroupProperties properties;
	public CacheHandler handler;
	
}
