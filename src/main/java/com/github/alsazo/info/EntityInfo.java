/*
 * Builds reflective metadata for one class mapped with JPA annotations. The constructor walks the
 * class and then each superclass, passes each eligible field to populate, and collects
 * unmodifiable indexes: fields by name, by column name, lazy relations, unique fields, grouped
 * non-JPA annotations and the id description. populate also builds a nested EntityInfo for the
 * type of an @EmbeddedId field. prepare must run after the owning TrxManagerInfo has registered
 * all its entity infos, because it looks field types up there to choose converters; copy,
 * nullLazyCollection and loadLazy then read and write instances through the collected FieldInfo
 * objects.
 */
package com.github.alsazo.info;

import com.github.alsazo.admin.converter.EntityConverter;
import com.github.alsazo.admin.converter.TypeConverter;
import com.github.alsazo.annotation.Admin;
import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.entity.EntityHelper;
import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.type.IdType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

public class EntityInfo {
	
	/**
	 * Annotation types that populate leaves out of annotationFields, in addition to every
	 * annotation in the javax.persistence package.
	 */
	private static List<Class<?>> FIELD_ANNOTATIONS = Arrays.asList(GenericGenerator.class);
	
	private final TrxManagerInfo trxManagerInfo;
	private final Class<?> entityClass;
	private final String tableName;
	private final String tableSchema;
	private final String adminName;
	private final boolean isEntity;
	private final Map<String, FieldInfo> fieldInfos;
	/**
	 * Each FieldInfo with a column is stored under the column name as declared and again under its
	 * lower-case form, so "UserId" and "userid" resolve to the same entry.
	 */
	private final Map<String, FieldInfo> columnInfos;
	private final Map<String, FieldInfo> lazyObjectFields;
	private final Map<String, FieldInfo> lazyCollectionFields;
	private final Set<String> uniqueFields;
	private final Map<Class<? extends Annotation>, Set<String>> annotationFields;
	private final IdInfo idInfo;
	private EntityInfo parentInfo;
	

	
	public EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass) throws Exception {
		
		this.trxManagerInfo		   	 	= trxManagerInfo;
		// Classes without @Entity still get full metadata, as happens for embedded-id types, and
		// only this flag records the difference.
		Entity annotEntity = entityClass.getAnnotation(Entity.class);	
		boolean isEntity = annotEntity != null;
		// Schema and name stay empty strings when no @Table is present; TrxManagerInfo joins them
		// into its schema_table lookup key.
		String tableSchema = "";
		String tableName = "";
		
		Table annotTable = entityClass.getAnnotation(Table.class);
		if (annotTable != null) {
			tableName = annotTable.name();
			tableSchema = annotTable.schema();
		}
		
		// Stays null unless @Admin is present and enabled with a name that is not blank after
		// trimming.
		String adminName = null;
		Admin annotAdmin = entityClass.getAnnotation(Admin.class);
		if (annotAdmin != null && annotAdmin.enable()) {
			adminName = annotAdmin.name().trim();
			if (adminName.isEmpty()) {
				adminName = null;
			}
		}
		
		Map<String, FieldInfo> fieldInfos = new HashMap<>();
		Map<String, FieldInfo> columnInfos = new HashMap<>();
		Map<String, FieldInfo> lazyObjectFields = new HashMap<>();
		Map<String, FieldInfo> lazyCollectionFields = new HashMap<>();
		Map<Class<? extends Annotation>, Set<String>> annotationFields = new HashMap<>();
		Set<String> uniqueFields = new HashSet<>();
		Set<String> idFields = new HashSet<>();
		
		EntityInfo embeddedIdInfo = null;
		// idEmbeddedInfo holds the result of the latest populate call, and embeddedIdInfo keeps
		// the last non-null one, so with several @EmbeddedId fields the last one processed wins.
		EntityInfo idEmbeddedInfo = null;
		
		Class<?> theClass = entityClass;
		// Subclass fields are processed before superclass fields, so if both declare the same name
		// the superclass FieldInfo overwrites the subclass one in fieldInfos.
		while (theClass != null) {
			
			for (Field field : theClass.getDeclaredFields()) {
				
				// The Java transient keyword is checked here; the JPA @Transient annotation is
				// checked separately in populate.
				if (
					Modifier.isStatic (field.getModifiers()) || 
					Modifier.isAbstract(field.getModifiers()) || 
					Modifier.isFinal(field.getModifiers()) || 
					Modifier.isNative(field.getModifiers()) || 
					Modifier.isTransient(field.getModifiers()) || 
					Modifier.isVolatile(field.getModifiers())
				) {
					continue;
				}				
				
				// Private fields are only taken when a public getter exists
				if (Modifier.isPrivate(field.getModifiers())) {
					String fieldName = field.getName();
					// The getter name capitalises the first letter, e.g. "name" gives "getName";
					// only public "get" methods count, so a private boolean field with only an
					// isX() method is skipped.
					String methodName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
					Method getter = null;
					try {
						getter = theClass.getMethod("get" + methodName);
					} catch (Throwable t) {}
					if (getter == null) {
						continue;
					}
				}
				
				idEmbeddedInfo = populate(
					field, fieldInfos, columnInfos, 
					lazyObjectFields, lazyCollectionFields, 
					idFields, uniqueFields, 
					annotationFields
				);
				if (idEmbeddedInfo != null) {
					embeddedIdInfo = idEmbeddedInfo;
				}	
				
			}
			
			theClass = theClass.getSuperclass();		
		
		}
		
		// A lone id field is also marked unique, so isUniqueField reports it; composite ids add
		// nothing here.
		if (idFields.size() == 1) {
			uniqueFields.add(idFields.iterator().next());
		}
		IdInfo idInfo = new IdInfo();
		idInfo.setFields(idFields);
		
		// More than one id field gives composite and drops any embedded info, exactly one gives
		// embedded or standard depending on whether populate returned nested info, and none gives
		// none; e.g. @Id on "a" and "b" yields composite.
		if (idFields.size() > 1) {
			idInfo.setIdType(IdType.composite);
		} else if (idFields.size() == 1) {
			if (embeddedIdInfo != null) {
				idInfo.setEmbeddedIdInfo(embeddedIdInfo);
				idInfo.setIdType(IdType.embedded);
			} else {
				idInfo.setIdType(IdType.standard);
			}
		} else {
			idInfo.setIdType(IdType.none);
		}
		
		this.idInfo						= idInfo;
		// Only the outer collections are wrapped; the inner HashSets held as values of
		// annotationFields are not.
		this.uniqueFields				= Collections.unmodifiableSet(uniqueFields);
		this.fieldInfos					= Collections.unmodifiableMap(fieldInfos);
		this.lazyObjectFields			= Collections.unmodifiableMap(lazyObjectFields);
		this.lazyCollectionFields		= Collections.unmodifiableMap(lazyCollectionFields);
		this.columnInfos				= Collections.unmodifiableMap(columnInfos);
		this.annotationFields			= Collections.unmodifiableMap(annotationFields);
		this.entityClass				= entityClass;
		this.tableName					= tableName;
		this.tableSchema				= tableSchema;
		this.isEntity					= isEntity;
		this.adminName					= adminName;
		
	}
	
	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}
	
	public Class<?> getEntityClass() {
		return entityClass;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return entityClass.getAnnotation(annotationClass);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return entityClass.getAnnotationsByType(annotationClass);
	}
	
	public Annotation[] getAnnotations() {
		return entityClass.getAnnotations();
	}
	
	/**
	 * Returns null, not an empty set, for an annotation type that no recorded field carries.
	 */
	public Set<String> getAnnotationFields(Class<? extends Annotation> annotationClass) {
		return annotationFields.get(annotationClass);
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getTableSchema() {
		return tableSchema;
	}
	
	public boolean isEntity() {
		return isEntity;
	}
	
	public FieldInfo getFieldInfo(String name) {
		return fieldInfos.get(name);
	}
	
	public Set<String> getFieldInfoNames() {
		return fieldInfos.keySet();
	}
	
	public FieldInfo getColumnInfo(String name) {
		return columnInfos.get(name);
	}
	
	public Set<String> getColumnInfoNames() {
		return columnInfos.keySet();
	}
	
	public Map<String, FieldInfo> getLazyObjectFields() {
		return lazyObjectFields;
	}
	
	public Map<String, FieldInfo> getLazyCollectionFields() {
		return lazyCollectionFields;
	}
	
	public boolean isUniqueField(String field) {
		return uniqueFields.contains(field);
	}
	
	public IdInfo getIdInfo() {
		return idInfo;
	}
	
	public EntityInfo getParentInfo() {
		return parentInfo;
	}
	
	public String getAdminName() {
		return adminName;
	}
	
	/**
	 * Delegates to EntityHelper and returns this so calls can be chained.
	 */
	public EntityInfo loadLazy(Object object, String... tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}
	
	public EntityInfo loadLazy(Object object, List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}
	
	/**
	 * Applies only to instances of entityClass or a subclass; null or unrelated objects are
	 * ignored, and reflection failures are rethrown as RuntimeException.
	 */
	public EntityInfo nullLazyCollection(Object object) {
		if (object != null && entityClass.isAssignableFrom(object.getClass())) {
			try {		
				for (FieldInfo fieldInfo : lazyCollectionFields.values()) {
					fieldInfo.setValue(object, null);
				}		
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	
		}
		return this;
	}
	
	/**
	 * Defaults isSkipNull to true, so null values in the source leave the matching target fields
	 * unchanged.
	 */
	public EntityInfo copy(Object source, Object target, String... skipFields) {
		return copy(source, target, true, skipFields);
	}
	
	/**
	 * Each object must be of entityClass, a subclass or a superclass, otherwise a RuntimeException
	 * is thrown; if either argument is null nothing happens and this is still returned.
	 */
	public EntityInfo copy(Object source, Object target, boolean isSkipNull, String... skipFields) {
		if (source != null && target != null) {
			if (
				!entityClass.isAssignableFrom(source.getClass()) && !source.getClass().isAssignableFrom(entityClass)
			) {
				throw new RuntimeException("Invalid source class");
			}
			if (
				!entityClass.isAssignableFrom(target.getClass()) && !target.getClass().isAssignableFrom(entityClass)
			) {
				throw new RuntimeException("Invalid target class");
			}
			Set<String> ignoredFields = new HashSet<>();
			for (String skipField : skipFields) {
				ignoredFields.add(skipField);
			}
			// Soft-delete and audit fields are always added to the skip list, so copy never
			// transfers them regardless of skipFields.
			if (EntitySoftDelete.class.isAssignableFrom(entityClass)) {
				ignoredFields.add(EntitySoftDelete.FIELD_DELETE);
			}
			if (EntityAudit.class.isAssignableFrom(entityClass)) {
				ignoredFields.add(EntityAudit.FIELD_CREATED_BY);
				ignoredFields.add(EntityAudit.FIELD_CREATED_ON);
				ignoredFields.add(EntityAudit.FIELD_UPDATED_BY);
				ignoredFields.add(EntityAudit.FIELD_UPDATED_ON);
			}
			try {
				for (FieldInfo fieldInfo : fieldInfos.values()) {
					if (ignoredFields.contains(fieldInfo.getName())) {
						continue;
					}
					Object value = fieldInfo.getValue(source);
					if (value == null && isSkipNull) {
						continue;
					}
					fieldInfo.setValue(target, value);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this;
	}
	
	/**
	 * For each field, TypeConverter.of picks a converter by type; if it returns null and the type
	 * is itself an entity registered with the same TrxManagerInfo, an EntityConverter is used;
	 * otherwise the converter stays null.
	 */
	public EntityInfo prepare() {
		for (FieldInfo fieldInfo : fieldInfos.values()) {
			Class<?> type = fieldInfo.getType();
			TypeConverter converter = TypeConverter.of(type);
			if (converter == null && trxManagerInfo.getEntityInfo(type) != null) {
				converter = new EntityConverter(type);
			}
			fieldInfo.setConverter(converter);
		}
		// Fields of the nested embedded-id EntityInfo are given converters here as well, by the
		// same rule.
		if (IdType.embedded.equals(idInfo.getIdType())) {
			for (FieldInfo fieldInfo : idInfo.getEmbeddedIdInfo().fieldInfos.values()) {
				Class<?> type = fieldInfo.getType();
				TypeConverter converter = TypeConverter.of(type);
				if (converter == null && trxManagerInfo.getEntityInfo(type) != null) {
					converter = new EntityConverter(type);
				}
				fieldInfo.setConverter(converter);
			}
		}
		return this;
	}
	
	private EntityInfo populate(
		Field field, 
		Map<String, FieldInfo> fieldInfos,
		Map<String, FieldInfo> columnInfos, 
		Map<String, FieldInfo> lazyObjectFields, 
		Map<String, FieldInfo> lazyCollectionFields, 
		Set<String> idFields, 
		Set<String> uniqueFields, 
		Map<Class<? extends Annotation>, Set<String>> annotationFields
	) throws Exception {
		
		Transient annotTransient = findAnnotation(Transient.class, field);
		if (annotTransient != null) {
			return null;
		}
		
		String name = field.getName();
		Boolean nullable = null;
		Integer length = null;
		Integer scale = null;
		Integer precision = null;
		String columnDefinition = "";
		
		// Opens the field to reflection so FieldInfo can read and write private fields through it.
		field.setAccessible(true);
		
		boolean included = false;
		Class<?> type = field.getType();
		boolean lazyObject = false;
		boolean lazyCollection = false;
		Class<?> collectionGenericType = null;
		
		// Collection fields are included only through @OneToMany or @ManyToMany, other fields only
		// through @ManyToOne or @OneToOne; e.g. @ManyToOne(fetch = LAZY) gives lazyObject true and
		// included true.
		if (Collection.class.isAssignableFrom(type)) {
			OneToMany oneToMany = findAnnotation(OneToMany.class, field);
			ManyToMany manyToMany = findAnnotation(ManyToMany.class, field);
			if (oneToMany != null) {
				lazyCollection = FetchType.LAZY.equals(oneToMany.fetch());
				included = true;
			} else if (manyToMany != null) {
				lazyCollection = FetchType.LAZY.equals(manyToMany.fetch());
				included = true;
			}
			Type genericType = field.getGenericType();
	        if(genericType instanceof ParameterizedType){
	            ParameterizedType parameterizedType = (ParameterizedType) genericType;
	            // Only the first type argument is kept, e.g. List<Order> gives Order; a raw
	            // collection leaves this null.
	            collectionGenericType = (Class<?>)parameterizedType.getActualTypeArguments()[0];
	        }
		} else {
			ManyToOne manyToOne = findAnnotation(ManyToOne.class, field);
			OneToOne oneToOne = findAnnotation(OneToOne.class, field);
			if (manyToOne != null) {
				lazyObject = FetchType.LAZY.equals(manyToOne.fetch());
				included = true;
			} else if (oneToOne != null) {
				lazyObject = FetchType.LAZY.equals(oneToOne.fetch());
				included = true;
			}
		}
			
		String columnName = null;

		// The column name comes from @Column, else @PrimaryKeyJoinColumn, else @JoinColumn on a
		// non-collection field, and an empty name falls back to the field name; only @Column
		// supplies length, scale and precision.
		Column 					column 					= findAnnotation(Column.class, field);
		JoinColumn 				joinColumn 				= findAnnotation(JoinColumn.class, field);
		PrimaryKeyJoinColumn 	primaryKeyJoinColumn 	= findAnnotation(PrimaryKeyJoinColumn.class, field);
		
		if (column != null) {
			if (!column.name().isEmpty()) {
				columnName = column.name();
			} else {
				columnName = field.getName();
			}
			nullable = column.nullable();
			columnDefinition = column.columnDefinition();
			length = column.length();
			scale = column.scale();
			precision = column.precision();
			if (column.unique()) {
				// The field name, not the column name, is recorded as unique.
				uniqueFields.add(name);
			}
			included = true;
		} else if (primaryKeyJoinColumn != null) {
			if (!primaryKeyJoinColumn.name().isEmpty()) {
				columnName = primaryKeyJoinColumn.name();
			} else {
				columnName = field.getName();
			}
			columnDefinition = primaryKeyJoinColumn.columnDefinition();
			included = true;
		} else if (joinColumn != null && !Collection.class.isAssignableFrom(type)) {
			if (!joinColumn.name().isEmpty()) {
				columnName = joinColumn.name();
			} else {
				columnName = field.getName();
			}
			nullable = joinColumn.nullable();
			columnDefinition = joinColumn.columnDefinition();
			if (joinColumn.unique()) {
				uniqueFields.add(name);
			}
			included = true;
		}		
		
		EmbeddedId embeddedId = findAnnotation(EmbeddedId.class, field);
		
		// Fields with no relation, column or embedded-id annotation are dropped, so a field
		// carrying only @Id and no @Column is not recorded as an id either.
		if (!included && embeddedId == null) {
			return null;
		}
		
		// An empty column definition is stored as null.
		if (columnDefinition.isEmpty()) {
			columnDefinition = null;
		}
		
		// Record non-JPA field annotations, grouped by annotation type
		Annotation[] annotations = findAnnotations(field);
		// These come from the field, or from its getter only when the field has no annotations at
		// all; the two sources are never merged.
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				Class<? extends Annotation> annotationType = annotation.annotationType();
				if (annotationType.getName().startsWith("javax.persistence.") || FIELD_ANNOTATIONS.contains(annotationType)) {
					continue;
				}
				Set<String> fields = annotationFields.get(annotationType);
				if (fields == null) {
					fields = new HashSet<>();
					annotationFields.put(annotationType, fields);
				}
				fields.add(field.getName());
			}
		}
		
		FieldInfo fieldInfo = new FieldInfo(
			this,
			field, 
			columnName, 
			lazyObject, 
			lazyCollection,
			collectionGenericType,
			nullable, 
			length, 
			scale, 
			precision, 
			columnDefinition
		);
		
		fieldInfos.put(name, fieldInfo);
		// A relation with no column annotation has no column name and is reachable only through
		// fieldInfos.
		if (columnName != null) {
			columnInfos.put(columnName, fieldInfo);
			columnInfos.put(columnName.toLowerCase(), fieldInfo);
		}
		
		// The else-if puts a field in at most one of the two lazy maps.
		if (fieldInfo.isLazyObject()) {
			lazyObjectFields.put(name, fieldInfo);
		} else if (fieldInfo.isLazyCollection()) {
			lazyCollectionFields.put(name, fieldInfo);
		}		
		
		EntityInfo embeddedIdInfo = null;
		
		// The nested EntityInfo shares this TrxManagerInfo, and its parentInfo links back here;
		// @Id is looked for only when the field is not an embedded id.
		if (embeddedId != null) {
			embeddedIdInfo = new EntityInfo(trxManagerInfo, field.getType());
			embeddedIdInfo.parentInfo = this;
			idFields.add(name);
		} else {
			Id id = findAnnotation(Id.class, field);
			if (id != null) {
				idFields.add(name);
			}
		}
		
		return embeddedIdInfo;
	}
	
	// Looks on the field first, then on its public getter
	private <A extends Annotation> A findAnnotation(Class<A> clazz, Field field) {
		// Looks on the field first, then on the public getter found through the declaring class;
		// any lookup failure is swallowed and yields null.
		A annotation = field.getAnnotation(clazz);
		if (annotation == null) {
			String fieldName = field.getName();
			String methodName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
			Method getter = null;
			try {
				getter = field.getDeclaringClass().getMethod("get" + methodName);
				annotation = getter.getAnnotation(clazz);
			} catch (Throwable t) {}	
		}
		return annotation;
	}
	
	private Annotation[] findAnnotations(Field field) {
		// With no getter, the field's empty array is returned rather than null.
		Annotation[] annotations = field.getAnnotations();
		if (annotations == null || annotations.length == 0) {
			String fieldName = field.getName();
			String methodName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
			Method getter = null;
			try {
				getter = field.getDeclaringClass().getMethod("get" + methodName);
				annotations = getter.getAnnotations();
			} catch (Throwable t) {}	
		}
		return annotations;
	}
	
}
