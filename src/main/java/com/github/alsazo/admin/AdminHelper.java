/*
 * Static helpers that turn admin input into HQL pieces and entity values. getGridAndValidate reads
 * a grid file, checks its name, and resolves its entity and the entities of nested fields to a
 * transaction manager, writing back the manager name, id type and id fields. builder turns an
 * AdminRequest's filters, fields and order into a Where with positional parameters, a select list
 * and an order list, all on the root alias o. group and qlField recurse through nested filters and
 * dotted paths, sharing one Where whose parameter list sets the ?n numbers. invokeObject and
 * mapToObject move map values onto entities through the DataMapper and FieldInfo conversions.
 */
package com.github.alsazo.admin;

import com.github.alsazo.entity.EntityHelper;
import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.info.FieldInfo;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Grid;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.type.LogicalType;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;

public final class AdminHelper {
	
	/**
	 * Root alias of every query built here. Join aliases are derived from it as o_0, o_1 and so
	 * on.
	 */
	private static final String ALIAS = "o";
	
	private AdminHelper() { }
	
	/**
	 * Result of builder. fieldQL and orderQL hold comma-separated o.path items and stay empty when
	 * the request names no fields or no order.
	 */
	public static class Builder {
		public EntityHelper.Where where;
		public String fieldQL = "";
		public String orderQL = "";
	}
	
	// Reads a grid (JSON, or XML when the file ends in .xml) and fills the id of its entities
	public static Grid getGridAndValidate(AdminHandler adminHandler, DataMapper dataMapper, Resource resource) throws Exception {
		// getFilename() may return null; the + "" turns that into the text "null", which does not
		// end in .xml and is therefore read as JSON.
		DataMapper.Format format = (resource.getFilename() + "").toLowerCase().endsWith(".xml") ? DataMapper.Format.XML : DataMapper.Format.JSON;
		Grid grid;
		try (InputStream inputStream = resource.getInputStream()) {
			grid = dataMapper.read(inputStream, Grid.class, format);
		}
		// A missing or blank name is rejected. A name with spaces around it is stored trimmed, so
		// " users " becomes "users".
		String name = grid.getName() != null ? grid.getName().trim() : "";
		if (name.isEmpty()) {
			throw new Exception("Grid name is required: " + resource);
		}
		grid.setName(name);
		EntityInfo entityInfo = entityInfo(adminHandler, grid.getManager(), grid.getEntity(), "Grid " + name);
		// The resolved manager name is written back, so a grid that named no manager ends up
		// naming the default one.
		grid.setManager(entityInfo.getTrxManagerInfo().getName());
		grid.setIdType(entityInfo.getIdInfo().getIdType());
		grid.setIdFields(entityInfo.getIdInfo().getFields());
		validateFields(adminHandler, grid.getField(), "Grid " + name);
		return grid;
	}
	
	private static void validateFields(AdminHandler adminHandler, List<Grid.Field> fields, String source) throws Exception {
		if (fields == null) {
			return;
		}
		for (Grid.Field field : fields) {
			Grid.Entity entity = field.getEntity();
			if (entity != null) {
				EntityInfo entityInfo = entityInfo(adminHandler, entity.getManager(), entity.getEntity(), source + " field " + field.getName());
				entity.setManager(entityInfo.getTrxManagerInfo().getName());
				entity.setIdType(entityInfo.getIdInfo().getIdType());
				entity.setIdFields(entityInfo.getIdInfo().getFields());
			}
			// Nested fields are checked with the grid's source text, so error messages for deep
			// fields name the grid and the failing field, not the path to it.
			validateFields(adminHandler, field.getField(), source);
		}
	}
	
	private static EntityInfo entityInfo(AdminHandler adminHandler, String manager, String entity, String source) throws Exception {
		// A missing or blank manager falls back to the default manager. Any other name is trimmed
		// before lookup, while the error message shows it as given.
		TrxManagerInfo trxManagerInfo = (manager == null || manager.trim().isEmpty()) 
				? adminHandler.getDefaultTrxManagerInfo() 
				: adminHandler.getTrxManagerInfo(manager.trim());
		if (trxManagerInfo == null) {
			throw new Exception(source + ": manager is not found: " + manager);
		}
		if (entity == null || entity.trim().isEmpty()) {
			throw new Exception(source + ": entity is required");
		}
		EntityInfo entityInfo = adminHandler.getEntityInfo(trxManagerInfo, entity.trim());
		if (entityInfo == null) {
			throw new Exception(source + ": entity is not found: " + entity);
		}
		return entityInfo;
	}
	
	// The where, select list and order of a request; rows flagged deleted are left out unless EntitySoftDelete.setIgnore() was called
	public static Builder builder(EntityInfo entityInfo, AdminRequest adminRequest, boolean softDelete) {
		Builder builder = new Builder();
		EntityHelper.Where where = new EntityHelper.Where();
		where.alias = ALIAS;
		String query = group(where, entityInfo, adminRequest.getFilter());
		if (softDelete && EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass()) && !EntitySoftDelete.isIgnore()) {
			where.parameters.add(EntitySoftDelete.FLAG_DELETE_YES);
			// The flag goes in after the filter's parameters, so its number is the list size. With
			// two filter values bound as ?1 and ?2, the text becomes o.<delete field> <> ?3.
			String notDeleted = ALIAS + "." + EntitySoftDelete.FIELD_DELETE + " <> ?" + where.parameters.size();
			// The filter is bracketed so that an or inside it cannot bypass the not-deleted test:
			// a or b becomes (a or b) and the delete check.
			query = query.isEmpty() ? notDeleted : "(" + query + ") and " + notDeleted;
		}
		where.query = query.isEmpty() ? "" : "where " + query;
		builder.where = where;
		if (adminRequest.getField() != null) {
			for (String field : adminRequest.getField()) {
				// Each name is trimmed and then passed through fieldPath, which throws
				// IllegalArgumentException for anything but dotted words, before it enters the HQL
				// text.
				builder.fieldQL += (builder.fieldQL.isEmpty() ? "" : ", ") + ALIAS + "." + EntityHelper.fieldPath(field.trim());
			}
		}
		if (adminRequest.getOrder() != null) {
			for (String order : adminRequest.getOrder()) {
				order = order.trim();
				// A leading minus means descending: -entry becomes o.entry desc, and name becomes
				// o.name asc.
				boolean desc = order.startsWith("-");
				// Called only for its check, which throws on an invalid name. The text appended
				// below is the same string it would return.
				EntityHelper.fieldPath(desc ? order.substring(1) : order);
				builder.orderQL += (builder.orderQL.isEmpty() ? "" : ", ") + ALIAS + "." + (desc ? order.substring(1) + " desc" : order + " asc");
			}
		}
		return builder;
	}
	
	// The filters of a group joined by their logical words, without the first one
	private static String group(EntityHelper.Where where, EntityInfo entityInfo, List<WhereFilter> filters) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (WhereFilter filter : filters) {
				// A filter without a logical word counts as and.
				LogicalType logical = filter.getLogical() != null ? filter.getLogical() : LogicalType.and;
				if (filter.getFilter() != null && !filter.getFilter().isEmpty()) {
					// A filter with sub-filters becomes a bracketed group; its own field,
					// condition and value are not used.
					sb.append(" ").append(logical).append(" (").append(group(where, entityInfo, filter.getFilter())).append(")");
					continue;
				}
				// The next parameter number is the current list size plus one, so numbering
				// continues across nested groups. After ?1 and ?2 are bound, the next condition
				// uses ?3.
				Object[] condition = EntityHelper.condition(
					where.parameters.size() + 1, entityInfo, qlField(where, entityInfo, filter.getField()), 
					filter.getCondition(), logical, filter.getField(), filter.getValue()
				);
				sb.append(condition[0]);
				// Values are added in the order condition numbered them. A second value comes only
				// with a first one, as for BETWEEN. IS_NULL and IS_NOT_NULL return no values.
				if (condition[1] != null) {
					where.parameters.add(condition[1]);
					if (condition[2] != null) {
						where.parameters.add(condition[2]);
					}
				}
			}
		}
		String query = sb.toString().trim();
		// Every piece starts with a space and its logical word, so after trimming, the text up to
		// the first space is the first filter's word. For example, "and o.a = ?1 or o.b = ?2"
		// becomes "o.a = ?1 or o.b = ?2".
		return query.isEmpty() ? query : query.substring(query.indexOf(' ') + 1);
	}
	
	// The field in HQL; a path through a collection gets a join
	private static String qlField(EntityHelper.Where where, EntityInfo entityInfo, String field) {
		// The field is validated and split on dots; every segment but the last is a step through a
		// relation.
		String[] path = EntityHelper.fieldPath(field.trim()).split("\\.");
		EntityInfo info = entityInfo;
		String current = where.alias;
		for (int i = 0; i < path.length - 1; i++) {
			FieldInfo fieldInfo = info != null ? info.getFieldInfo(path[i]) : null;
			current = current + "." + path[i];
			// A collection step is given a join alias instead of a dotted step. The same path
			// reuses its join, and aliases count up with the map size. For items.name the result
			// is o_0.name, with joins holding o.items mapped to [o_0, o.items].
			if (fieldInfo != null && fieldInfo.getCollectionGenericType() != null) {
				if (where.joins == null) {
					where.joins = new LinkedHashMap<String, String[]>();
				}
				String[] join = where.joins.get(current);
				if (join == null) {
					join = new String[] { where.alias + "_" + where.joins.size(), current };
					where.joins.put(current, join);
				}
				current = join[0];
				info = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getCollectionGenericType());
			} else {
				// A step the entity info does not know leaves info null. The remaining segments
				// are then appended as plain dotted text, and no join is made for them.
				info = fieldInfo != null ? entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType()) : null;
			}
		}
		return current + "." + path[path.length - 1];
	}
	
	/**
	 * The cast is unchecked, so a caller whose T does not match type gets a ClassCastException
	 * where the result is used.
	 */
	public static <T> T mapToObject(DataMapper dataMapper, Map<String, Object> value, Class<?> type) {
		@SuppressWarnings("unchecked")
		T object = (T) dataMapper.convert(value, type);
		return object;
	}
	
	// Sets the map's fields on the entity, each converted to the field's type
	public static <T> T invokeObject(DataMapper dataMapper, EntityInfo entityInfo, T entity, Map<String, Object> value) throws Exception {
		// A null map leaves the entity unchanged. An unknown key throws, but keys processed before
		// it stay set on the entity.
		if (value == null) {
			return entity;
		}
		for (String name : value.keySet()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			if (fieldInfo == null) {
				throw new Exception("Field is not found: " + name);
			}
			Object fieldValue = value.get(name);
			// Strings go through the field's own text conversion, other values through the
			// DataMapper, and null is set as null.
			if (fieldValue instanceof String) {
				fieldValue = fieldInfo.convert((String) fieldValue);
			} else if (fieldValue != null) {
				fieldValue = dataMapper.convert(fieldValue, fieldInfo.getType());
			}
			fieldInfo.setValue(entity, fieldValue);
		}
		return entity;
	}
	
}
