/*
 * Paging request and result in one object. index, counted from 1, and size go in; records, total
 * pages and the page's data come out; count and all are flags for the code that runs the query.
 * Defaults are page 1 of 10 rows.
 */
package com.github.alsazo.object;

import java.io.Serializable;
import java.util.List;

public class Page<T> implements Serializable {

	private static final long serialVersionUID = 2284739640528406619L;
	
	public static final int DEFAULT_PAGE_SIZE = 10;
	
	private Integer index = 1;
	private Integer size = DEFAULT_PAGE_SIZE;
	private Long records;
	private Long total;
	private Boolean count;
	private Boolean all;
	private List<T> data;
	
	/**
	 * A null argument keeps its default, so of(null, null) is page 1 of size 10.
	 */
	public static <T> Page<T> of(Integer index, Integer size) {
		Page<T> page = new Page<T>();
		if (index != null) {
			page.setIndex(index);
		}
		if (size != null) {
			page.setSize(size);
		}
		return page;
	}
	
	public static <T> Page<T> empty() {
		return new Page<T>();
	}
	
	public void setIndex(final Integer index) {
		this.index = index;
	}
	
	public void setSize(final Integer size) {
		this.size = size;
	}
	
	// The total number of pages follows the number of records
	public void setRecords(final Long records) {
		this.records = records;
		if (records != null && size != null && size > 0) {
			// Ceiling division: 4 records with size 3 give (4 + 3 - 1) / 3 = 2 pages, and 0
			// records give 0. A null or non-positive size leaves total unchanged, so size must be
			// set before records.
			this.total = (records + size - 1) / size;
		}
	}
	
	/**
	 * Overwrites the value setRecords derived.
	 */
	public void setTotal(final Long total) {
		this.total = total;
	}
	
	public void setCount(final Boolean count) {
		this.count = count;
	}
	
	public void setAll(final Boolean all) {
		this.all = all;
	}
	
	public void setData(final List<T> data) {
		this.data = data;
	}
	
	public Integer getIndex() {
		return index;
	}
	
	public Integer getSize() {
		return size;
	}
	
	public Long getRecords() {
		return records;
	}
	
	public Long getTotal() {
		return total;
	}
	
	public Boolean getCount() {
		return count;
	}
	
	public Boolean getAll() {
		return all;
	}
	
	public List<T> getData() {
		return data;
	}
	
}
