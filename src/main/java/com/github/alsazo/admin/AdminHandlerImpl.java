/*
 * Builds a registry of transaction managers, their admin-named entities and grids loaded from
 * resources in initialize(), then serves admin requests against it. execute picks an action, runs
 * it in a callback through the entity's TrxManagerInfo, and loads the requested lazy fields on the
 * result inside that same callback. Reads go through list, which assembles an HQL query with
 * paging; single, update, delete and map build on it or on session.find. initialize must run
 * first, because the guarded accessors throw until its manager pass completes; info describes
 * entities as AdminEntity trees.
 */
package com.github.alsazo.admin;

import com.github.alsazo.admin.converter.CollectionConverter;
import com.github.alsazo.entity.EntityAnnotationIntrospector;
import com.github.alsazo.entity.EntityHelper;
import com.github.alsazo.entity.EntitySessionCallable;
import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.entity.EntityTrxManager;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.info.FieldInfo;
import com.github.alsazo.info.IdInfo;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Grid;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.type.ConditionType;
import com.github.alsazo.type.IdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class AdminHandlerImpl implements AdminHandler, InitializingBean {
	
	/**
	 * Manager name to manager; filled only by initialize.
	 */
	private final Map<String, TrxManagerInfo> mapAdminTrxManagers	= new HashMap<String, TrxManagerInfo>();
	/**
	 * Manager name to (admin name to entity); admin names are unique within one manager but may
	 * repeat across managers.
	 */
	private final Map<String, Map<String, EntityInfo>> mapAdminEntities	= new HashMap<String, Map<String, EntityInfo>>();
	/**
	 * TreeMap keeps grid names sorted for gridNames.
	 */
	private final Map<String, Grid> mapGrids 						= new TreeMap<String, Grid>();
	/**
	 * Checked by initialized(); set once the manager pass of initialize finishes.
	 */
	private boolean initialized = false;
	
	private DataMapper dataMapper;
	private EntityTrxManager entityTrxManager;
	private TrxManagerInfo defaultTrxManagerInfo;
	private String gridResourcesLocation;
	
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}
	
	public void setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
	}
	
	public void setGridResourcesLocation(String gridResourcesLocation) {
		this.gridResourcesLocation = gridResourcesLocation;
	}
	
	/**
	 * Requires the manager and falls back to a DataMapperImpl with the annotation introspector
	 * when none was injected; initialize calls it again, so the same check and default also apply
	 * when no container calls it.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (entityTrxManager == null) {
			throw new Exception("entityTrxManager is required");
		}
		// Prepare default value
		if (dataMapper == null) {
			DataMapperImpl impl = new DataMapperImpl();
			impl.setIntrospector(new EntityAnnotationIntrospector());
			dataMapper = impl;
		}	
	}
	
	/**
	 * Rebuilds every registry from entityTrxManager; the clears make a repeated call start from
	 * empty instead of merging with earlier results.
	 */
	public void initialize() throws Exception {
		afterPropertiesSet();
		mapAdminTrxManagers.clear();
		mapAdminEntities.clear();
		mapGrids.clear();
		for (TrxManagerInfo trxManagerInfo: entityTrxManager.getTrxManagerInfos()) {
			// Entity
			// Duplicate name validation
			Map<String, EntityInfo> entities = new HashMap<String, EntityInfo>();
			for (Class<?> entityClass: trxManagerInfo.getEntityClasses()) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
				
				// Entities with no admin name are not exposed; a repeated admin name within one
				// manager aborts initialization.
				if (entityInfo.getAdminName() == null) {
					continue;
				}
				if (entities.containsKey(entityInfo.getAdminName())) {
					throw new Exception("Duplicate Admin name: " + entityInfo.getAdminName());
				}
				entities.put(entityInfo.getAdminName(), entityInfo);
			}
			mapAdminEntities.put(trxManagerInfo.getName(), entities);
			mapAdminTrxManagers.put(trxManagerInfo.getName(), trxManagerInfo);
		}
		defaultTrxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// The flag is raised before grids load because getGridAndValidate receives this handler,
		// and any guarded accessor it calls would otherwise throw.
		initialized = true;
		// Grid
		if (gridResourcesLocation != null) {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// The location is a Spring resource pattern, so one setting can match many grid
			// resources; with no location set, no grids load and getGrid returns null for every
			// name.
			Resource[] resources = resolver.getResources(gridResourcesLocation);
			for (Resource resource: resources) {
				Grid grid = AdminHelper.getGridAndValidate(this, dataMapper, resource);
				// Two resources yielding the same grid name abort initialization.
				if (mapGrids.containsKey(grid.getName())) {
					throw new Exception("Duplicate grid for name: " +  grid.getName());
				}
				mapGrids.put(grid.getName(), grid);
			}
		}
	}
	
	/**
	 * Throws a RuntimeException naming this class until initialize has set the flag; the guarded
	 * accessors call it first.
	 */
	private void initialized() {
		if (!initialized) {
			throw new RuntimeException(AdminHandlerImpl.class.getName() + " not initialized, call initialize() before using it");
		}
	}

	@Override
	public TrxManagerInfo getDefaultTrxManagerInfo() {
		initialized();
		return defaultTrxManagerInfo;
	}
	
	@Override
	public TrxManagerInfo getTrxManagerInfo(String name) {
		initialized();
		return mapAdminTrxManagers.get(name);
	}
	
	@Override
	public Set<String> trxManagerInfoNames() {
		initialized();
		// Returns the map's live key view, so removals through it reach the registry.
		return mapAdminTrxManagers.keySet();
	}

	@Override
	public EntityInfo getEntityInfo(TrxManagerInfo trxManagerInfo, String adminName) {
		initialized();
		// Null when the manager was not registered at initialize; otherwise null only if the admin
		// name is unknown for that manager.
		Map<String, EntityInfo> entities = mapAdminEntities.get(trxManagerInfo.getName());
		if (entities == null) {
			return null;
		}
		return entities.get(adminName);
	}
	
	@Override
	public Set<String> entityInfoAdminNames(TrxManagerInfo trxManagerInfo) {
		initialized();
		Map<String, EntityInfo> entities = mapAdminEntities.get(trxManagerInfo.getName());
		if (entities == null) {
			return null;
		}
		return entities.keySet();
	}
	
	@Override
	public DataMapper getDataMapper() {
		initialized();
		return dataMapper;
	}
	
	/**
	 * Not guarded by initialized(), so before initialize this simply finds nothing.
	 */
	@Override
	public Grid getGrid(String name) {
		return mapGrids.get(name);
	}
	
	@Override
	public Set<String> gridNames() {
		return mapGrids.keySet();
	}
	
	/**
	 * Each action runs in its own callback on the entity's TrxManagerInfo, and lazy loading of the
	 * request's loads happens inside that callback, with the same session still in hand.
	 */
	@Override
	public <T> T execute(AdminAction action, final EntityInfo entityInfo, final AdminRequest adminRequest) throws Exception {
		initialized();
		final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		T result;
		switch (action) {
			// unique and single differ only in the flag: unique throws when more than one row
			// matches, single returns the first.
			case unique:
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
						T result = single(session, entityInfo, adminRequest, true);
						EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
						return result;
		            }
		        });
				break;
				
			case single:
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
		        		T result = single(session, entityInfo, adminRequest, false);
		                EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
		                return result;
		            }
				});
		        break;
		
			case list:
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
		        		T result = list(session, entityInfo, adminRequest);
		                EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
		                return result;
		            }
				});
		        break;
		         
			// For the three writes, TrxManagerInfo.commit runs on the session before lazy loading,
			// so the loads run after the write has gone through commit.
			case create:
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
						T result = create(session, entityInfo, adminRequest);
						
						TrxManagerInfo.commit(session);
						EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
						
						return result;
		            }
		        });
				break;
				
			case update:
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
						T result = update(session, entityInfo, adminRequest);
						
						TrxManagerInfo.commit(session);
						EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
						
						return result;
		            }
		        });
				break;
				
			case delete: 
				result = trxManagerInfo.transaction(new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
						T result = delete(session, entityInfo, adminRequest);
						
						TrxManagerInfo.commit(session);
						EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
						
						return result;
		            }
		        });
				break;
				
			// map is the only action that calls transaction with the extra true argument.
			case map: 
				result = trxManagerInfo.transaction(true, new EntitySessionCallable<T>() {
		        	@Override
		            public T call(Session session) throws Exception {
						T result = map(session, entityInfo, adminRequest);
						EntityHelper.loadLazy(result, entityInfo, adminRequest.getLoads(), adminRequest.getField());
						return result;
		            }
		        });
				break;
				
			default:
				throw new UnsupportedOperationException("Unsupported action: " +  action);
		}

		return result;
	}
	
	/**
	 * Returns a Page filled with data when the request carries a page, otherwise the raw result
	 * list; single and map clear the page first so they can cast the result to List.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T list(Session session, EntityInfo entityInfo, AdminRequest adminRequest) {
		AdminHelper.Builder builder = AdminHelper.builder(entityInfo, adminRequest, true);
		String hql = "";
		
		EntityHelper.Where where = builder.where;
    	
    	// The HQL entity name is the class's simple name, aliased by where.alias; each join entry
    	// holds its alias at index 0 and its path at index 1, giving e.g. from Customer c join
    	// c.address a.
    	hql += "from " + entityInfo.getEntityClass().getSimpleName() + " " + where.alias;
    	
    	if (where.joins != null) {
    		for (String[] ajoin : where.joins.values()) {
    			hql += " join " + ajoin[1] + " " + ajoin[0];  
    		}
    	}
    	
    	if (!where.query.isEmpty()) {
    		hql += " " + where.query;
    	}
    	
    	Integer start = adminRequest.getStart();
    	Integer limit = adminRequest.getLimit();
    	// A missing or non-positive limit falls back to Page.DEFAULT_PAGE_SIZE.
    	limit = limit != null && limit > 0 ? limit : Page.DEFAULT_PAGE_SIZE;
    	Page<?> page = adminRequest.getPage();
    	
    	boolean isAll = false;
    	if (page != null) {
    		isAll = Boolean.TRUE.equals(page.getAll());
    		if (!isAll) {
    			if (Boolean.TRUE.equals(page.getCount())) {
            		// The count query reuses the from, join and where text before select and order
            		// by are added, so it counts the same rows without ordering.
            		Query<?> query = session.createQuery("select count(" + where.alias + ") " + hql);
                    // Parameters are bound by 1-based position in where.parameters order, so
                    // where.query must use positional parameters numbered from 1 in that order.
                    if (where.parameters != null) {            	
                    	for (int i = 0; i < where.parameters.size(); i++) {
                    		query.setParameter(i + 1, where.parameters.get(i));
                    	}
                    }
                    Long records = (Long) query.getSingleResult(); 
                    page.setRecords(records);
                    // With no matching rows the page is returned early, with records set to 0 and
                    // its data left untouched.
                    if (records == 0) {
                    	return (T) page;
                    }
            	}
    			// Page paging overrides the request's start and limit, and index is 1-based: index
    			// 3 with size 20 gives start 40 and limit 20.
    			start = (page.getIndex()-1) * page.getSize();
    			limit = page.getSize();
    		}
    	}
		
		// A field projection from the builder replaces selecting the whole entity alias.
		if (!builder.fieldQL.isEmpty()) {
    		hql = "select " + builder.fieldQL + " " + hql;
    	} else {
    		hql = "select " + where.alias + " " + hql;
    	}
        
    	if (!builder.orderQL.isEmpty()) {
        	hql += " order by " + builder.orderQL;
        }
    	
    	Query<?> query = session.createQuery(hql);
		
        if (where.parameters != null) {            	
        	for (int i = 0; i < where.parameters.size(); i++) {
        		query.setParameter(i + 1, where.parameters.get(i));
        	}
        }
        
        // A null or negative start means no offset; the limit applies unless the page asked for
        // all rows.
        if (!isAll) {
        	if (start != null && start >= 0) {
            	query.setFirstResult(start);
            }
            query.setMaxResults(limit);
        } else {
        	page.setIndex(null);
        	page.setSize(null);
        	page.setRecords(null);
        	page.setTotal(null);
        	page.setCount(null);
    		page.setAll(isAll);
        }
        
        List data = query.getResultList();
        
        if (page != null) {
        	page.setData(data);
        	return (T) page;
        } else {
        	return (T) data;
        }
	}
	
	/**
	 * With an id, looks the entity up directly or, for composite ids, through filters; without
	 * one, runs the request's own filters. Returns null when nothing matches.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T single(Session session, EntityInfo entityInfo, AdminRequest adminRequest, boolean unique) throws Exception {
		T result = null;
		Object id = adminRequest.getId();
        if (id != null) {
        	IdInfo idInfo = entityInfo.getIdInfo();
        	
        	// A composite id arrives as a map from id field names to values; each becomes an EQUAL
        	// filter on its string form, and a missing part becomes a filter with a null value.
        	if (IdType.composite.equals(idInfo.getIdType())) {
        		AdminRequest compositeAdminRequest = new AdminRequest();
        		compositeAdminRequest.setType(adminRequest.getType());
        		List<WhereFilter> filter = new ArrayList<WhereFilter>();
        		Map mapId = (Map) id;
        		for (String compIdName : idInfo.getFields()) {
        			Object compIdValue = mapId.get(compIdName);
        			filter.add(WhereFilter.AND(compIdName, ConditionType.EQUAL, compIdValue != null ? compIdValue + "" : null));
        		}
        		compositeAdminRequest.setFilter(filter);
        		// Limit 2 is enough to tell one match from several, which is all the unique check
        		// needs.
        		compositeAdminRequest.setLimit(2);
        		List data = list(session, entityInfo, compositeAdminRequest);
        		
        		if (data != null && !data.isEmpty()) {
        			if (unique && data.size() > 1) {
        				throw new Exception("Multiple data result");
        			}
        			result = (T) data.get(0);
        		}
        	
        	} else {
        		// The id is passed to session.find as given, with no conversion here.
        		result = (T) session.find(entityInfo.getEntityClass(), id);
                // A soft-deletable entity flagged as deleted is treated as not found.
                if (result != null && EntitySoftDelete.class.isAssignableFrom(result.getClass())) {
                	if (EntitySoftDelete.FLAG_DELETE_YES.equals(((EntitySoftDelete) result).getIsDeleted())) {
                		result = null;
                	}
                }
        	}
        	
        } else {
        	// This changes the caller's request: the page is dropped so list returns a plain List,
        	// start is cleared and limit becomes 2 for the uniqueness check.
        	adminRequest.setPage(null);
        	adminRequest.setStart(null);
        	adminRequest.setLimit(2);
        	List data = list(session, entityInfo, adminRequest);
        	
        	if (data != null && !data.isEmpty()) {
    			if (unique && data.size() > 1) {
    				throw new Exception("Multiple data result");
    			}
    			result = (T) data.get(0);
    		}
        }
        

        return result;
	}
	
	/**
	 * Puts the id into the value map according to the id type, builds the entity from that map
	 * with the DataMapper and saves it. The caller's value map is changed in place and must be
	 * non-null for the three handled id types.
	 */
	public <T> T create(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		IdInfo idInfo = entityInfo.getIdInfo();
		Map<String, Object> value = adminRequest.getValue();
		
		Object idValue = null;
		String idField = null;
		switch (idInfo.getIdType()) {
			// An explicit request id wins; otherwise the id field is taken out of the value map
			// and converted to the embedded id class. The id is put back even when null.
			case embedded:
				idField = idInfo.getFields().iterator().next();
				idValue = adminRequest.getId();
				if (idValue == null) {
					idValue = value.remove(idField);
					if (idValue != null) {
						idValue = dataMapper.convert(idValue, idInfo.getEmbeddedIdInfo().getEntityClass());
					}
				}
				value.put(idField, idValue);
				break;
			// Every composite id part comes from the value map and is converted by its FieldInfo
			// from its string form, so 42 becomes "42" before conversion to the field's type.
			case composite: 
				for (String field: idInfo.getFields()) {
					idField = field;
					idValue = value.remove(idField);
					if (idValue != null) {
						idValue = entityInfo.getFieldInfo(idField).convert(idValue + "");
					}
					value.put(idField, idValue);
				}
				break;
			
			// As with embedded ids, a request id is used as given, while an id from the value map
			// is converted through its string form.
			case standard:
				idField = idInfo.getFields().iterator().next();
				FieldInfo fieldInfo = entityInfo.getFieldInfo(idField);
				idValue = adminRequest.getId();
				if (idValue == null) {
					idValue = value.remove(idField);
					if (idValue != null) {
						idValue = fieldInfo.convert(idValue + "");
					}
				}
				value.put(idField, idValue);			
				break;
				
			default:
				break;
		}
		
		T entity = AdminHelper.mapToObject(dataMapper, value, entityInfo.getEntityClass());
		session.save(entity);
		
		return entity;
	}
	
	/**
	 * Finds exactly one entity with single in unique mode, applies the value map to it through
	 * AdminHelper.invokeObject and updates it; no match throws here, and several matches throw
	 * inside single.
	 */
	public <T> T update(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		T entity = single(session, entityInfo, adminRequest, true);
		
		if (entity == null) {
			throw new Exception("Entity is not found");
        }
		
		entity = AdminHelper.invokeObject(dataMapper, entityInfo, entity, adminRequest.getValue());
        session.update(entity);
        
        return entity;
	}
	
	/**
	 * Unlike update, delete requires an id, and a missing or soft-deleted entity returns null
	 * instead of throwing.
	 */
	public <T> T delete(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		Object id = adminRequest.getId();
        if (id == null) {
        	throw new Exception("id is required");
        }
        
        T entity = single(session, entityInfo, adminRequest, true);

        if (entity != null) {
        	session.delete(entity);
        }
        
        return entity;
	}
	
	/**
	 * Indexes the list result by the keys named in mapkey, keeping result order; a repeated key
	 * throws.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T map(Session session, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception {
		String mapkey = adminRequest.getMapkey();
		if (mapkey == null) {
			throw new Exception("mapkey is required");
		}
		
		List<String> listkey = new ArrayList<String>();
		// mapkey is comma-separated with blanks dropped, so " code, ,name " yields [code, name].
		String[] split = mapkey.split(",");
		for (String key : split) {
			key = key.trim();
			if (!key.isEmpty()) {
				listkey.add(key);
			}
		}
		
		if (listkey.isEmpty()) {
			throw new Exception("mapkey is empty");
		}
		
		// Dropping the page makes list return a List; start and limit still apply, so at most
		// limit rows are mapped.
		adminRequest.setPage(null);
		List data = list(session, entityInfo, adminRequest);
		Map<Object, Object> result = new LinkedHashMap<Object, Object>();
        if (data != null) {
        	IdInfo idInfo = entityInfo.getIdInfo();
        	for (Object object : data) {
        		Object key;
        		if (listkey.size() == 1) {
        			// A single key naming the embedded id becomes a string of its parts, such as
        			// "a:1~b:2"; any other single key keeps the field's own value as the key.
        			if (IdType.embedded.equals(idInfo.getIdType()) && listkey.get(0).equals(idInfo.getFields().iterator().next())) {
        				String skey = "";
        				Object okey = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
            			EntityInfo embeddedIdInfo = idInfo.getEmbeddedIdInfo();
            			for (String fieldName : embeddedIdInfo.getFieldInfoNames()) {
            				skey += "~" + fieldName + ":" + embeddedIdInfo.getFieldInfo(fieldName).getValue(okey);
            			}
            			// Strips the leading ~ added by the first loop pass.
            			skey = skey.substring("~".length());
        				key = skey;
        			} else {
        				key = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
        			}
        		} else {
            		// Several keys join as name:value pairs, so code and name give
            		// "code:A1~name:Foo"; values go through string concatenation, so a null value
            		// shows as null.
            		String skey = "";
            		for (String fieldName : listkey) {
            			skey += "~" + fieldName + ":" + entityInfo.getFieldInfo(fieldName).getValue(object);
            		}
            		skey = skey.substring("~".length());
            		key = skey;
            	}
            	
            	if (result.containsKey(key)) {
            		throw new Exception("Duplicate key");
            	}
            	result.put(key, object);
            }
        }
        
        return (T) result;
	}

	/**
	 * Both arguments treat null as empty. Both empty lists every manager's entities; an entity
	 * with no manager uses the default manager; an unknown named manager throws.
	 */
	@Override
	public Map<String, List<AdminEntity>> info(String manager, String entity) {
		manager = manager != null ? manager : "";
		entity = entity != null ? entity : "";
		if (!entity.isEmpty()) {
			if (manager.isEmpty()) {
				manager = defaultTrxManagerInfo.getName();
			}
		}
		Map<String, List<AdminEntity>> result = new LinkedHashMap<String, List<AdminEntity>>();
		
		Set<String> managerNames = trxManagerInfoNames();
		if (manager.isEmpty() && entity.isEmpty()) {
			for (String managerName : managerNames) {
				TrxManagerInfo trxManagerInfo = getTrxManagerInfo(managerName);
				
				Set<String> adminNames = entityInfoAdminNames(trxManagerInfo);
				
				List<AdminEntity> adminEntities = new ArrayList<AdminEntity>();
				for (String adminName : adminNames) {
					EntityInfo entityInfo = getEntityInfo(trxManagerInfo, adminName);
					// Admin names whose info is not an entity are left out of the description.
					if (!entityInfo.isEntity()) {
						continue;
					}
					
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
				
				result.put(managerName, adminEntities);
			}
			
		} else {
			TrxManagerInfo trxManagerInfo = getTrxManagerInfo(manager);
			if (trxManagerInfo == null) {
				throw new RuntimeException("manager is not found");
			}
			
			List<AdminEntity> adminEntities = new ArrayList<AdminEntity>();
			if (!entity.isEmpty()) {
				EntityInfo entityInfo = getEntityInfo(trxManagerInfo, entity);
				// An unknown or non-entity name yields an empty list under the manager's name
				// rather than an error.
				if (entityInfo != null && entityInfo.isEntity()) {
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
				
			} else {
				Set<String> adminNames = entityInfoAdminNames(trxManagerInfo);
				for (String adminName : adminNames) {
					EntityInfo entityInfo = getEntityInfo(trxManagerInfo, adminName);
					if (!entityInfo.isEntity()) {
						continue;
					}
					
					AdminEntity adminEntity = adminEntity(trxManagerInfo, entityInfo);
					adminEntities.add(adminEntity);
				}
			}
			result.put(trxManagerInfo.getName(), adminEntities);
		}
		
		return result;
	}
	
	/**
	 * Builds the DTO for one entity; the id part is included only when the entity has id info, and
	 * an embedded id gets a nested AdminEntity that carries fields but no entity name.
	 */
	private AdminEntity adminEntity(TrxManagerInfo trxManagerInfo, EntityInfo entityInfo) {
		
		AdminEntity adminEntityDto = new AdminEntity();
		adminEntityDto.setEntity(entityInfo.getAdminName());
		adminEntityDto.setFields(adminEntityFields(trxManagerInfo, entityInfo));
		
		IdInfo idInfo = entityInfo.getIdInfo();
		if (idInfo != null) {
			AdminId adminIdDto = new AdminId();
			adminIdDto.setFields(idInfo.getFields());
			adminIdDto.setIdType(idInfo.getIdType());
			
			EntityInfo embeddedIdInfo = idInfo.getEmbeddedIdInfo();
			if (embeddedIdInfo != null) {
				AdminEntity embeddedAdminEntity = new AdminEntity();
				embeddedAdminEntity.setFields(adminEntityFields(trxManagerInfo, embeddedIdInfo));
				adminIdDto.setEmbeddedId(embeddedAdminEntity);
			}
			
			adminEntityDto.setId(adminIdDto);
		}
		
		return adminEntityDto;
	}
	
	/**
	 * Describes each field; a field whose type is an admin-named entity of the same manager also
	 * gets that admin name and its lazy-object flag, and the lazy-collection flag is set only for
	 * fields converted by CollectionConverter.
	 */
	private List<AdminField> adminEntityFields(TrxManagerInfo trxManagerInfo, EntityInfo entityInfo) {
		List<AdminField> adminFields = new ArrayList<AdminField>();
		for (String fieldInfoName : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(fieldInfoName);
			AdminField adminField = new AdminField();
			
			EntityInfo fieldEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			if (fieldEntityInfo != null && fieldEntityInfo.getAdminName() != null) {
				adminField.setEntity(fieldEntityInfo.getAdminName());
				adminField.setLazyObject(fieldInfo.isLazyObject());
			}
			
			adminField.setFormat(fieldInfo.getFormat());
			
			if (fieldInfo.getConverter() != null) {
				if (fieldInfo.getConverter() instanceof CollectionConverter) {
					adminField.setLazyCollection(fieldInfo.isLazyCollection());
				}
			}
			
			adminField.setName(fieldInfo.getName());
			// Only the simple class name is exposed as the type.
			adminField.setType(fieldInfo.getType().getSimpleName());
			adminField.setColumnDefinition(fieldInfo.getColumnDefinition());
			adminField.setLength(fieldInfo.getLength());
			adminField.setNullable(fieldInfo.getNullable());
			adminField.setScale(fieldInfo.getScale());
			adminField.setPrecision(fieldInfo.getPrecision());
			
			adminFields.add(adminField);
		}
		
		return adminFields;
	}
	
}
