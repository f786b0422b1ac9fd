/*
 * One node of a filter tree. It is either a condition on a field (field, condition, value) or a
 * group whose children sit in filter. Its logical type joins it to the filter before it and
 * defaults to and. The test's either helper shows a group holding first and second, with second
 * set to or.
 */
package com.github.alsazo.object;

import com.github.alsazo.type.ConditionType;
import com.github.alsazo.type.LogicalType;

import java.io.Serializable;
import java.util.List;

public class WhereFilter implements Serializable {

	private static final long serialVersionUID = -5271693419203458853L;
	
	/**
	 * May be a path into an embedded id, such as "id.code".
	 */
	private String field;
	private ConditionType condition;
	// One value, a list of two for BETWEEN, none for IS_NULL and IS_NOT_NULL
	private Object value;
	/**
	 * Starts as and, so a node built without setLogical is joined to the one before it with AND.
	 */
	private LogicalType logical = LogicalType.and;
	// A nested group of filters
	private List<WhereFilter> filter;
	
	/**
	 * Builds a leaf and leaves logical at its default of and.
	 */
	public static WhereFilter AND(String field, ConditionType condition, Object value) {
		WhereFilter whereFilter = new WhereFilter();
		whereFilter.setField(field);
		whereFilter.setCondition(condition);
		whereFilter.setValue(value);
		return whereFilter;
	}
	
	public void setField(final String field) {
		this.field = field;
	}
	
	public void setCondition(final ConditionType condition) {
		this.condition = condition;
	}
	
	public void setValue(final Object value) {
		this.value = value;
	}
	
	public void setLogical(final LogicalType logical) {
		this.logical = logical;
	}
	
	public void setFilter(final List<WhereFilter> filter) {
		this.filter = filter;
	}
	
	public String getField() {
		return field;
	}
	
	public ConditionType getCondition() {
		return condition;
	}
	
	public Object getValue() {
		return value;
	}
	
	public LogicalType getLogical() {
		return logical;
	}
	
	public List<WhereFilter> getFilter() {
		return filter;
	}
	
}
