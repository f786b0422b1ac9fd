/*
 * Serializable parameter bag for one admin action. It carries the target class and id, a filter
 * tree, ordering, selected fields, relations to load, values to write, a map key, and paging given
 * either as a Page or as start and limit. Every field starts null and the class checks nothing, so
 * the action that reads the request decides which fields are required.
 */
package com.github.alsazo.object;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AdminRequest implements Serializable {

	private static final long serialVersionUID = -8313569950842145702L;
	
	private Class<?> type;
	private Object id;
	private List<WhereFilter> filter;
	/**
	 * Each entry is a field name, and a leading '-' sorts descending, as in "-age". The test shows
	 * that "name desc" is rejected as an invalid field.
	 */
	private List<String> order;
	/**
	 * When set, list returns Object[] rows holding these fields in order rather than entities.
	 */
	private List<String> field;
	/**
	 * Names of lazy relations to fetch, such as "team" or "persons".
	 */
	private List<String> loads;
	/**
	 * Property name to raw value. Text such as "31" is converted to the field's type, and only the
	 * given properties change on update.
	 */
	private Map<String, Object> value;
	/**
	 * One field or a comma list such as "code, line". A two-part key comes back as
	 * "code:X~line:2".
	 */
	private String mapkey;
	private Page<?> page;
	/**
	 * Used when page is null: start 1 with limit 2 returns the second and third rows of the
	 * ordered result.
	 */
	private Integer start;
	private Integer limit;
	
	public void setType(final Class<?> type) {
		this.type = type;
	}
	
	public void setId(final Object id) {
		this.id = id;
	}
	
	public void setFilter(final List<WhereFilter> filter) {
		this.filter = filter;
	}
	
	public void setOrder(final List<String> order) {
		this.order = order;
	}
	
	public void setField(final List<String> field) {
		this.field = field;
	}
	
	public void setLoads(final List<String> loads) {
		this.loads = loads;
	}
	
	public void setValue(final Map<String, Object> value) {
		this.value = value;
	}
	
	public void setMapkey(final String mapkey) {
		this.mapkey = mapkey;
	}
	
	public void setPage(final Page<?> page) {
		this.page = page;
	}
	
	public void setStart(final Integer start) {
		this.start = start;
	}
	
	public void setLimit(final Integer limit) {
		this.limit = limit;
	}
	
	public Class<?> getType() {
		return type;
	}
	
	public Object getId() {
		return id;
	}
	
	public List<WhereFilter> getFilter() {
		return filter;
	}
	
	public List<String> getOrder() {
		return order;
	}
	
	public List<String> getField() {
		return field;
	}
	
	public List<String> getLoads() {
		return loads;
	}
	
	public Map<String, Object> getValue() {
		return value;
	}
	
	public String getMapkey() {
		return mapkey;
	}
	
	public Page<?> getPage() {
		return page;
	}
	
	public Integer getStart() {
		return start;
	}
	
	public Integer getLimit() {
		return limit;
	}
	
}
