/*
 * Hibernate-side helpers shared by the entity and admin code. registerEventListener appends one
 * listener of this package per event type to a SessionFactory's registry. loadLazy walks an entity
 * graph before it leaves the session: it initializes the requested lazy fields, unwraps proxies,
 * and empties the remaining lazy fields after evicting their owner. fieldPath guards every field
 * name that goes into HQL. condition, helped by operator, values and findFieldInfo, builds one
 * where condition with numbered parameters, converting values to the target field's type by
 * following the dotted path through relations.
 */
package com.github.alsazo.entity;

import com.github.alsazo.entity.listener.EntityPostCollectionRecreateEventListener;
import com.github.alsazo.entity.listener.EntityPostCollectionRemoveEventListener;
import com.github.alsazo.entity.listener.EntityPostCollectionUpdateEventListener;
import com.github.alsazo.entity.listener.EntityPostCommitDeleteEventListener;
import com.github.alsazo.entity.listener.EntityPostCommitInsertEventListener;
import com.github.alsazo.entity.listener.EntityPostCommitUpdateEventListener;
import com.github.alsazo.entity.listener.EntityPostDeleteEventListener;
import com.github.alsazo.entity.listener.EntityPostInsertEventListener;
import com.github.alsazo.entity.listener.EntityPostLoadEventListener;
import com.github.alsazo.entity.listener.EntityPostUpdateEventListener;
import com.github.alsazo.entity.listener.EntityPreCollectionRecreateEventListener;
import com.github.alsazo.entity.listener.EntityPreCollectionRemoveEventListener;
import com.github.alsazo.entity.listener.EntityPreCollectionUpdateEventListener;
import com.github.alsazo.entity.listener.EntityPreDeleteEventListener;
import com.github.alsazo.entity.listener.EntityPreInsertEventListener;
import com.github.alsazo.entity.listener.EntityPreLoadEventListener;
import com.github.alsazo.entity.listener.EntityPreUpdateEventListener;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.info.FieldInfo;
import com.github.alsazo.object.Page;
import com.github.alsazo.type.ConditionType;
import com.github.alsazo.type.IdType;
import com.github.alsazo.type.LogicalType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

public final class EntityHelper {
	
	private EntityHelper() { }
	
	/**
	 * Each listener is appended after any already registered for its event type.
	 */
	public static void registerEventListener(SessionFactoryServiceRegistry serviceRegistry) {
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		registry.appendListeners(EventType.POST_COLLECTION_RECREATE, new EntityPostCollectionRecreateEventListener());
		registry.appendListeners(EventType.POST_COLLECTION_REMOVE, new EntityPostCollectionRemoveEventListener());
		registry.appendListeners(EventType.POST_COLLECTION_UPDATE, new EntityPostCollectionUpdateEventListener());
		registry.appendListeners(EventType.POST_COMMIT_DELETE, new EntityPostCommitDeleteEventListener());
		registry.appendListeners(EventType.POST_COMMIT_INSERT, new EntityPostCommitInsertEventListener());
		registry.appendListeners(EventType.POST_COMMIT_UPDATE, new EntityPostCommitUpdateEventListener());
		registry.appendListeners(EventType.POST_DELETE, new EntityPostDeleteEventListener());
		registry.appendListeners(EventType.POST_INSERT, new EntityPostInsertEventListener());
		registry.appendListeners(EventType.POST_LOAD, new EntityPostLoadEventListener());
		registry.appendListeners(EventType.POST_UPDATE, new EntityPostUpdateEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_RECREATE, new EntityPreCollectionRecreateEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_REMOVE, new EntityPreCollectionRemoveEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_UPDATE, new EntityPreCollectionUpdateEventListener());
		registry.appendListeners(EventType.PRE_DELETE, new EntityPreDeleteEventListener());
		registry.appendListeners(EventType.PRE_INSERT, new EntityPreInsertEventListener());
		registry.appendListeners(EventType.PRE_LOAD, new EntityPreLoadEventListener());
		registry.appendListeners(EventType.PRE_UPDATE, new EntityPreUpdateEventListener());
	}
	
	public static void loadLazy(Object object, EntityInfo entityInfo, String... loads) {
		loadLazy(object, entityInfo, Arrays.asList(loads));
	}
	
	public static void loadLazy(Object object, EntityInfo entityInfo, List<String> loads) {
		loadLazy(object, entityInfo, loads, null);
	}
	
	/**
	 * Initializes the lazy fields named in loads, so that they can be written after the session closed;
	 * the other uninitialized lazy fields are emptied on a detached object. Rows of selected fields are left as they are.
	 */
	public static void loadLazy(Object object, EntityInfo entityInfo, List<String> loads, List<String> field) {
		// An empty field list counts as no selection, so the graph is still walked. A null object
		// or entity info does nothing.
		if (object == null || entityInfo == null || (field != null && !field.isEmpty())) {
			return;
		}
		List<String> names = loads != null ? loads : Collections.<String>emptyList();
		// Visited objects are tracked by identity, not equals, so cycles such as a parent and
		// child pointing at each other end, and two equal but distinct objects are both handled.
		Map<Object, Boolean> visited = new IdentityHashMap<>();
		try {
			// A Page is unwrapped to its data and a Map to its values, so a list, a page or a
			// keyed result is walked item by item.
			if (object instanceof Page) {
				object = ((Page<?>) object).getData();
			} else if (object instanceof Map) {
				object = ((Map<?, ?>) object).values();
			}
			if (object instanceof Collection) {
				for (Object item : (Collection<?>) object) {
					prepare(item, entityInfo, names, visited);
				}
			} else {
				prepare(object, entityInfo, names, visited);
			}
		} catch (Exception e) {
			// Checked exceptions from field access or initialization are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	private static void prepare(Object object, EntityInfo entityInfo, List<String> loads, Map<Object, Boolean> visited) throws Exception {
		if (object == null || visited.containsKey(object)) {
			return;
		}
		// An object whose class the manager does not know is still handled when it is an instance
		// of the root entity class, using the root's fields.
		EntityInfo objectInfo = entityInfo.getTrxManagerInfo().getEntityInfo(object.getClass());
		if (objectInfo == null) {
			if (!entityInfo.getEntityClass().isInstance(object)) {
				return;
			}
			objectInfo = entityInfo;
		}
		visited.put(object, Boolean.TRUE);
		for (String name : objectInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = objectInfo.getFieldInfo(name);
			Object value = fieldInfo.getValue(object);
			if (value == null) {
				continue;
			}
			// Only fields named in loads at the top level are initialized; nested objects are
			// walked with an empty list.
			if (loads.contains(name)) {
				Hibernate.initialize(value);
			}
			// A field still uninitialized at this point, because it was not requested, is emptied.
			if (!Hibernate.isInitialized(value)) {
				// Detached first, so that emptying the field is never written to the database
				detach(object, value);
				fieldInfo.setValue(object, null);
			} else if (value instanceof HibernateProxy) {
				// The same row, so nothing to write
				value = ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation();
				fieldInfo.setValue(object, value);
				// The unwrapped object's own fields are walked in turn.
				prepare(value, entityInfo, Collections.<String>emptyList(), visited);
			} else if (value instanceof Collection) {
				// Collections are walked in place and not replaced; each element is prepared.
				for (Object item : (Collection<?>) value) {
					prepare(item, entityInfo, Collections.<String>emptyList(), visited);
				}
			} else if (entityInfo.getTrxManagerInfo().getEntityInfo(value.getClass()) != null) {
				prepare(value, entityInfo, Collections.<String>emptyList(), visited);
			}
		}
	}
	
	/**
	 * Takes the session from the lazy value, since a proxy or persistent collection holds it. The
	 * owner is evicted only when that session is an open Session that still contains it; otherwise
	 * nothing happens.
	 */
	private static void detach(Object object, Object lazyValue) {
		SharedSessionContractImplementor session = null;
		if (lazyValue instanceof HibernateProxy) {
			session = ((HibernateProxy) lazyValue).getHibernateLazyInitializer().getSession();
		} else if (lazyValue instanceof AbstractPersistentCollection) {
			session = ((AbstractPersistentCollection) lazyValue).getSession();
		}
		if (session instanceof Session && session.isOpen() && ((Session) session).contains(object)) {
			((Session) session).evict(object);
		}
	}
	
	/**
	 * Accepts word characters with single dots between them: a.b_c matches, while a..b, .a, a b
	 * and a-b do not.
	 */
	private static final Pattern FIELD_PATH = Pattern.compile("\\w+(\\.\\w+)*");
	
	// A field of a request as it goes into HQL: names joined by dots, nothing else
	public static String fieldPath(String field) {
		// Null is rejected too. The input comes back unchanged, so callers must trim before
		// calling, as AdminHelper does.
		if (field == null || !FIELD_PATH.matcher(field).matches()) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		return field;
	}
	
	/**
	 * A where clause of HQL: the root alias, the joins (join alias and path), the query ("" or "where ...")
	 * and the parameters bound as ?1, ?2 ...
	 */
	public static class Where {
		public String alias;
		/**
		 * Stays null until qlField needs a join, and is keyed by dotted path so each path gets
		 * exactly one join.
		 */
		public Map<String, String[]> joins;
		public String query = "";
		public List<Object> parameters = new ArrayList<Object>();
	}
	
	/**
	 * One condition of a where clause
	 * @return hql piece starting with the logical word, first value or null, second value or null
	 */
	public static Object[] condition(
		int index, 
		EntityInfo entityInfo, 
		String qlField, 
		ConditionType conditionType, 
		LogicalType logicalType, 
		String field, 
		Object value
	) {
		// A missing logical word means and, and a missing condition means EQUAL. The text starts
		// with a space so pieces can be concatenated, as in " and o.title = ?3".
		String logical = " " + (logicalType != null ? logicalType : LogicalType.and) + " ";
		ConditionType condition = conditionType != null ? conditionType : ConditionType.EQUAL;
		List<Object> values = values(value);
		FieldInfo fieldInfo = findFieldInfo(entityInfo, field);
		try {
			for (int i = 0; i < values.size(); i++) {
				Object val = values.get(i);
				// LIKE values stay as given, so patterns with % are not converted to the field's
				// type. Other values are converted from their text form by FieldInfo.convert. When
				// the field cannot be resolved, values pass through unchanged.
				if (val != null && fieldInfo != null && condition != ConditionType.LIKE) {
					values.set(i, fieldInfo.convert(val + ""));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Invalid value for field " + field + ": " + value, e);
		}
		// An empty value gives a null first value; single-value conditions ignore any values after
		// the first.
		Object first = values.isEmpty() ? null : values.get(0);
		switch (condition) {
			case IS_NULL:
				return new Object[] { logical + qlField + " is null", null, null };
			case IS_NOT_NULL:
				return new Object[] { logical + qlField + " is not null", null, null };
			case BETWEEN:
				if (values.size() < 2) {
					throw new RuntimeException("Two values are required for BETWEEN on field " + field);
				}
				// BETWEEN uses two numbers: at index 3 it reads between ?3 and ?4, and the caller
				// binds both values in that order.
				return new Object[] { logical + qlField + " between ?" + index + " and ?" + (index + 1), first, values.get(1) };
			default:
				return new Object[] { logical + qlField + " " + operator(condition) + " ?" + index, first, null };
		}
	}
	
	/**
	 * Maps each comparison to its HQL operator; EQUAL and any condition not listed give =.
	 */
	private static String operator(ConditionType condition) {
		switch (condition) {
			case NOT_EQUAL:
				return "<>";
			case LIKE:
				return "like";
			case GREATER_THAN:
				return ">";
			case GREATER_EQUAL:
				return ">=";
			case LESS_THAN:
				return "<";
			case LESS_EQUAL:
				return "<=";
			default:
				return "=";
		}
	}
	
	/**
	 * Spreads a collection or an array, primitive arrays included through reflection, into a new
	 * list. A single value becomes a one-item list, and null becomes an empty list. The list is a
	 * fresh copy, so condition can replace items with converted values.
	 */
	private static List<Object> values(Object value) {
		List<Object> values = new ArrayList<Object>();
		if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else if (value != null) {
			values.add(value);
		}
		return values;
	}
	
	// The field of a dotted path, following relations and the embedded id
	private static FieldInfo findFieldInfo(EntityInfo entityInfo, String field) {
		// Walks every segment but the last. A field of an embedded id steps into the embedded id's
		// info; any other field steps into the entity of its type, or of its element type for a
		// collection. For items.price it looks up items, moves to the element's entity and returns
		// that entity's price field. An unknown step, or one whose type is not an entity, yields
		// null.
		String[] path = field.split("\\.");
		EntityInfo info = entityInfo;
		for (int i = 0; i < path.length - 1 && info != null; i++) {
			FieldInfo fieldInfo = info.getFieldInfo(path[i]);
			if (fieldInfo == null) {
				return null;
			}
			if (IdType.embedded.equals(info.getIdInfo().getIdType()) && info.getIdInfo().getFields().contains(path[i])) {
				info = info.getIdInfo().getEmbeddedIdInfo();
			} else {
				Class<?> type = fieldInfo.getCollectionGenericType() != null ? fieldInfo.getCollectionGenericType() : fieldInfo.getType();
				info = info.getTrxManagerInfo().getEntityInfo(type);
			}
		}
		return info != null ? info.getFieldInfo(path[path.length - 1]) : null;
	}
	
}
