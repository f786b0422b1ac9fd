/*
 * Mutable holder for an audit query: manager and entity names, target type, page, filter
 * conditions, ordering and the ignoreBytes flag. The of factories set only type and page, and
 * every other field stays null until its setter is called, so consumers must treat null as not
 * given.
 */
package com.github.alsazo.audit;

import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;

import java.util.List;

public class AuditRequest {

	private String manager;
	private String entity;
	private Class<?> type;
	private Page<?> page;
	private List<WhereFilter> filter;
	private List<String> order;
	/**
	 * Boxed, so besides true and false it can also be null.
	 */
	private Boolean ignoreBytes;
	
	public static AuditRequest of(Class<?> type, Page<?> page) {
		AuditRequest auditRequest = new AuditRequest();
		auditRequest.setType(type);
		auditRequest.setPage(page);
		return auditRequest;
	}
	
	/**
	 * Leaves the page null.
	 */
	public static AuditRequest of(Class<?> type) {
		return of(type, null);
	}
	
	public void setManager(final String manager) {
		this.manager = manager;
	}
	
	public void setEntity(final String entity) {
		this.entity = entity;
	}
	
	public void setType(final Class<?> type) {
		this.type = type;
	}
	
	public void setPage(final Page<?> page) {
		this.page = page;
	}
	
	public void setFilter(final List<WhereFilter> filter) {
		this.filter = filter;
	}
	
	public void setOrder(final List<String> order) {
		this.order = order;
	}
	
	public void setIgnoreBytes(final Boolean ignoreBytes) {
		this.ignoreBytes = ignoreBytes;
	}
	
	public String getManager() {
		return manager;
	}
	
	public String getEntity() {
		return entity;
	}
	
	public Class<?> getType() {
		return type;
	}
	
	public Page<?> getPage() {
		return page;
	}
	
	public List<WhereFilter> getFilter() {
		return filter;
	}
	
	public List<String> getOrder() {
		return order;
	}
	
	public Boolean getIgnoreBytes() {
		return ignoreBytes;
	}
	
}
