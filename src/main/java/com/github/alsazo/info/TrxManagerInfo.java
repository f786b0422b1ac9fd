/*
 * Holds the EntityInfo registry for one Spring transaction manager. The constructor gets an
 * EntityIntegrator for that manager, builds an EntityInfo for each annotated class it reports, and
 * indexes them by class and by a schema_table key. Only after both maps are complete does it call
 * prepare on each, because prepare looks other entity types up here. It also provides helpers that
 * open Hibernate sessions and commit or roll back transactions.
 */
package com.github.alsazo.info;

import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.entity.EntityHelper;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntitySessionCallable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.transaction.PlatformTransactionManager;

public class TrxManagerInfo {

	private final String name;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	private final Map<Class<?>, EntityInfo> entityInfos;
	private final Map<String, EntityInfo> entityTables;
	
	public TrxManagerInfo(String name, PlatformTransactionManager transactionManager) throws Exception {
		this.name = name;
		this.transactionManager = transactionManager;
		integrator = EntityIntegrator.of(transactionManager);
		
		Map<Class<?>, EntityInfo> entityInfos = new HashMap<>();
		Map<String, EntityInfo> entityTables = new HashMap<>();
		
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfos.put(entityClass, entityInfo);
			// The key joins schema and table with "_", and a later class with the same key
			// overwrites an earlier one; getEntityInfo(String, String) rebuilds this same key.
			entityTables.put(entityInfo.getTableSchema() + "_" + entityInfo.getTableName(), entityInfo);
		}
		
		this.entityInfos = Collections.unmodifiableMap(entityInfos);
		this.entityTables = Collections.unmodifiableMap(entityTables);
		
		// Preparation waits until every entity is registered, since prepare calls back into
		// getEntityInfo(Class) and would miss classes not yet added.
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			entityInfo.prepare();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	public EntityIntegrator getIntegrator() {
		return integrator;
	}
	
	public Set<Class<?>> getEntityClasses() {
		return entityInfos.keySet();
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}
	
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		// A null schema becomes empty so it matches the key of entities declared without one.
		tableSchema = tableSchema != null ? tableSchema : "";
		return entityTables.get(tableSchema + "_" + tableName);
	}
	
	/**
	 * An unregistered class passes a null EntityInfo on to EntityHelper.
	 */
	public<T> TrxManagerInfo loadLazy(Object object, Class<T> entityClass, String... fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	public TrxManagerInfo nullAudit(Object object) {
		// Only EntityAudit instances are changed; null and other objects are ignored.
		if (object != null && EntityAudit.class.isAssignableFrom(object.getClass())) {
			((EntityAudit)object).setCreatedBy(null);
			((EntityAudit)object).setCreatedOn(null);
			((EntityAudit)object).setUpdatedBy(null);
			((EntityAudit)object).setUpdatedOn(null);
		}
		return this;
	}
	
	/**
	 * Each call opens a new session that the finally block always closes; commit and rollback
	 * happen here only when autoCommit is true, so without it any commit has to be done inside the
	 * callable, e.g. with commit(session), and failures are rethrown as RuntimeException.
	 */
	public<T> T transaction(boolean autoCommit, EntitySessionCallable<T> callable) {
		Transaction transaction = null;
		Session session = null;
		try {			
			session = integrator.getSessionFactory().openSession();
			transaction = session.beginTransaction();
			T result = callable.call(session);
			if (autoCommit) {
				commit(transaction);
			}
			return result;
		} catch (Exception e) {
			if (autoCommit && transaction != null) {
				rollback(transaction);
			}
			throw new RuntimeException(e);
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
	
	/**
	 * Defaults autoCommit to false.
	 */
	public<T> T transaction(EntitySessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	public static void commit(Session session) {
		commit(session.getTransaction());
	}
	
	/**
	 * An IllegalStateException from commit is ignored; any other exception is rethrown as
	 * RuntimeException.
	 */
	public static void commit(Transaction transaction) {
		try {
			transaction.commit();
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static void rollback(Session session) {
		rollback(session.getTransaction());
	}
	
	/**
	 * Every exception from rollback is swallowed.
	 */
	public static void rollback(Transaction transaction) {
		try {
			transaction.rollback();
		} catch (Exception e) {}
	}
	
}
