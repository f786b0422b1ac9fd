/*
 * Configuration for one named cache group: an expiry in seconds, whether null values are allowed,
 * and a limit. Each option starts as a present Optional (0, false, 0). LocalCacheGroupHandler
 * reads them with get(), so each must hold a value.
 */
package com.github.alsazo.cache;

import java.util.Optional;

public class CacheGroupProperties {
	
	private String name;
	private Optional<Integer> expiry = Optional.of(0);
	private Optional<Boolean> nullable = Optional.of(false);
	private Optional<Integer> limit = Optional.of(0);
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public void setExpiry(final Optional<Integer> expiry) {
		this.expiry = expiry;
	}
	
	public void setNullable(final Optional<Boolean> nullable) {
		this.nullable = nullable;
	}
	
	public void setLimit(final Optional<Integer> limit) {
		this.limit = limit;
	}
	
	public String getName() {
		return name;
	}
	
	public Optional<Integer> getExpiry() {
		return expiry;
	}
	
	public Optional<Boolean> getNullable() {
		return nullable;
	}
	
	public Optional<Integer> getLimit() {
		return limit;
	}
	
	@Override
	public String toString() {
		// Optionals print in their own form, for example expiry=Optional[0].
		return "CacheGroupProperties(name=" + this.getName() + ", expiry=" + this.getExpiry() + ", nullable=" + this.getNullable() + ", limit=" + this.getLimit() + ")";
	}
	
}
