/*
 * Builds a second Hibernate session factory from the entities and settings of an existing one, and
 * plugs itself into it as an Integrator. Each of() copies the source settings and registers every
 * entity class with a MetadataSources bound to a new service registry. It records classes with
 * several @Id fields in a shared static map, then builds. Hibernate calls integrate() during that
 * build, which stores the metadata and session factory and registers event listeners. Static
 * thread-local flags mark the current thread for skipping.
 */
package com.github.alsazo.entity;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.jpa.boot.spi.IntegratorProvider;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.springframework.transaction.PlatformTransactionManager;

public class EntityIntegrator implements Integrator, IntegratorProvider {
	
	/**
	 * Inheritable, so a thread started after the flag is set starts with the same value.
	 * isSkipListener reads and removes the flag, so one set covers one check and a second call
	 * returns false.
	 */
	private static final ThreadLocal<Boolean> SKIP_LISTENER = new InheritableThreadLocal<Boolean>();
	public static void setSkipListener() {
		SKIP_LISTENER.set(true);
	}
	public static boolean isSkipListener() {
		Boolean b = SKIP_LISTENER.get();
		SKIP_LISTENER.remove();
		return Boolean.TRUE.equals(b);
	}
	
	private static final ThreadLocal<Boolean> SKIP_INTERCEPTOR = new InheritableThreadLocal<Boolean>();
	public static void setSkipInterceptor() {
		SKIP_INTERCEPTOR.set(true);
	}
	/**
	 * Unlike the listener flag, reading keeps this flag; it stays true on the thread until
	 * removeSkipInterceptor runs.
	 */
	public static boolean isSkipInterceptor() {
		Boolean b = SKIP_INTERCEPTOR.get();
		return Boolean.TRUE.equals(b);
	}
	public static void removeSkipInterceptor() {
		SKIP_INTERCEPTOR.remove();
	}
	
	public static final String SESSION_FACTORY_CONTEXT_ATTRIBUTE  = EntityIntegrator.class.getName() + "_SESSION_FACTORY";
	public static final String INTERCEPTORS_CONTEXT_ATTRIBUTE     = EntityIntegrator.class.getName() + "_INTERCEPTORS";
	
	public static final String TRANSACTION_MANAGER_IDENTIFIER     = "hibernate.transaction_manager_identifier";
	public static final String TRANSACTION_MANAGER_TITLE          = "hibernate.transaction_manager_title";
	public static final String INTEGRATOR_PROVIDER                = "hibernate.integrator_provider";
	public static final String AUDIT_SESSION_FACTORY              = "hibernate.audit_session_factory";
	
	private static final Map<Class<?>, List<Field>> compositeIds = new HashMap<Class<?>, List<Field>>();
	
	private Metadata metadata;
	private SessionFactoryImplementor sessionFactory;
	
	private final ServiceRegistry serviceRegistry;
	private final Map<String, Object> settings;
	private final MetadataSources metadataSources;
	
	private EntityIntegrator() {
		this(null);
	}
	
	/**
	 * With null settings, from provider(), no registry or MetadataSources is built and
	 * addAnnotatedClass does nothing. Otherwise the instance writes itself into the given map as
	 * integrator provider, and is applied to the bootstrap registry so Hibernate calls integrate()
	 * on it. Each of() passes a fresh copy, so its caller's map is unchanged.
	 */
	private EntityIntegrator(Map<String, Object> settings) {
		StandardServiceRegistry serviceRegistry = null;
		if (settings != null) {
			settings.put(INTEGRATOR_PROVIDER, this);
			BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder()
					.enableAutoClose()
					.applyIntegrator(this)
					.build();
			serviceRegistry	= new StandardServiceRegistryBuilder(bootstrapServiceRegistry).applySettings(settings).build();
		}
		this.metadataSources = serviceRegistry != null ? new MetadataSources(serviceRegistry) : null;
		this.serviceRegistry = serviceRegistry;
		this.settings		 = settings;
	}
	
	public Metadata getMetadata() {
		return metadata;
	}
	
	public SessionFactoryImplementor getSessionFactory() {
		return sessionFactory;
	}
	
	public Map<String, Object> getSettings() {
		return settings;
	}
	
	public Collection<Class<?>> getAnnotatedClasses() {
		return metadataSources != null ? this.metadataSources.getAnnotatedClasses() : null;
	}
	
	public void addAnnotatedClass(Class<?> annotatedClass) {
		if (metadataSources != null) {
			this.metadataSources.addAnnotatedClass(annotatedClass);
		}
	}
	
	public void destroy() {
		StandardServiceRegistryBuilder.destroy(this.serviceRegistry);
	}
	
	/**
	 * Uses the session factory set by integrate(), so it can only be called after a build.
	 */
	public Connection getConnection() throws SQLException {
		return this.sessionFactory.getSessionFactoryOptions().getServiceRegistry().getService(ConnectionProvider.class).getConnection();
	}
	
	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		this.metadata 	   = metadata;
		this.sessionFactory = sessionFactory;
		EntityHelper.registerEventListener(serviceRegistry);
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {

	}
	
	@Override
	public List<Integrator> getIntegrators() {
		// A one-element list of this instance, which is how a provider() instance contributes
		// itself.
		return Arrays.asList(this);
	}
	
	public static EntityIntegrator of(SessionFactory sessionFactory) {
		Metamodel metamodel = sessionFactory.getMetamodel();
		// Copies the source properties, registers every mapped entity type and builds; the result
		// is reached through getSessionFactory().
		EntityIntegrator integrator = new EntityIntegrator(new HashMap<String, Object>(sessionFactory.getProperties()));
		for (EntityType<?> entityType : metamodel.getEntities()) {
			integrator.metadataSources.addAnnotatedClass(entityType.getJavaType());
			findCompositeId(entityType.getJavaType());
		}
		integrator.metadataSources.buildMetadata().buildSessionFactory();
		return integrator;
	}
	
	public static EntityIntegrator of(Collection<Class<?>> annotatedClasses, Map<String, Object> settings) {
		EntityIntegrator integrator = new EntityIntegrator(new HashMap<String, Object>(settings));
		for (Class<?> annotatedClass : annotatedClasses) {
			integrator.metadataSources.addAnnotatedClass(annotatedClass);
			findCompositeId(annotatedClass);
		}
		integrator.metadataSources.buildMetadata().buildSessionFactory();
		return integrator;
	}
	
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		MetamodelAndSettings metamodelAndSettings = new MetamodelAndSettings(transactionManager);
		// Rejected before anything is built when neither factory lookup works.
		if (!metamodelAndSettings.supported) {
			throw new RuntimeException("Unsupported Transaction Manager: " + transactionManager.getClass());
		}
		EntityIntegrator integrator = new EntityIntegrator(new HashMap<String, Object>(metamodelAndSettings.settings));
		for (EntityType<?> entityType : metamodelAndSettings.metamodel.getEntities()) {
			integrator.metadataSources.addAnnotatedClass(entityType.getJavaType());
			findCompositeId(entityType.getJavaType());
		}
		integrator.metadataSources.buildMetadata().buildSessionFactory();
		return integrator;
	}
		
	/**
	 * Instance without a registry, meant only to serve as an IntegratorProvider.
	 */
	public static IntegratorProvider provider() {
		return new EntityIntegrator();
	}
	
	public static List<Field> getCompositeIds(Class<?> entityClass) {
		return compositeIds.get(entityClass);
	}

	/**
	 * The state array runs parallel to the persister's non-identifier properties, so the name's
	 * index picks the slot. With properties [createdOn, updatedOn] and name "updatedOn", state[1]
	 * is set. An unknown name leaves state unchanged.
	 */
	public static void updateEntityPersisterState(EntityPersister entityPersister, Object[] state, String name, Object value) {
		NonIdentifierAttribute[] na = entityPersister.getEntityMetamodel().getProperties();
		for (int i = 0; i < na.length; i++) {
			if (na[i].getName().equals(name)) {
				state[i] = value;
				break;
			}	
		}
	}
	
	@SuppressWarnings("unused")
	private static class MetamodelAndSettings {
		Metamodel metamodel;
		Map<String, Object> settings;
		boolean supported = true;
		/**
		 * Tries getEntityManagerFactory first and then getSessionFactory. Each lookup turns any
		 * exception, a missing method included, into null, so supported is false only when both
		 * give null.
		 */
		private MetamodelAndSettings(PlatformTransactionManager transactionManager) {
			EntityManagerFactory entityManagerFactory = entityManagerFactory(transactionManager);
			if (entityManagerFactory != null) {
				this.settings  = entityManagerFactory.getProperties();
				this.metamodel = entityManagerFactory.getMetamodel();
			} else {
				SessionFactory sessionFactory = sessionFactory(transactionManager);
				if (sessionFactory != null) {
					this.settings  = sessionFactory.getProperties();
					this.metamodel = sessionFactory.getMetamodel();
				} else {
					this.supported = false;
				}
			}
		}
		private EntityManagerFactory entityManagerFactory(PlatformTransactionManager transactionManager) {
			try {
				return (EntityManagerFactory)transactionManager.getClass().
						getMethod("getEntityManagerFactory").
						invoke(transactionManager);
			} catch (Exception e) {
				return null;
			}
		}
		private SessionFactory sessionFactory(PlatformTransactionManager transactionManager) {
			try {
				return (SessionFactory)transactionManager.getClass().
						getMethod("getSessionFactory").
						invoke(transactionManager);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	// Registers the @Id fields of entities (including superclasses) that have more than one
	private static void findCompositeId(Class<?> entityClass) {
		Set<Field> idFields = new HashSet<Field>();
		Class<?> theClass = entityClass;
		while (theClass != null) {
	    	for (Field field : theClass.getDeclaredFields()) {
	    		Id id = field.getAnnotation(Id.class);
	    		if (id != null) {
	    			idFields.add(field);
	    		}
	    	}
	    	theClass = theClass.getSuperclass();
	    }
	    // Zero or one @Id field is not composite, so nothing is stored.
	    if (idFields.size() < 2) {
	    	return;
	    }
	    // The first registration of a class wins; later builds keep it.
	    if (compositeIds.containsKey(entityClass)) {
	    	return;
	    }
	    List<Field> fields = new ArrayList<Field>();
	    for (Field field : idFields) {
	    	// Made accessible here so readers of getCompositeIds can use private id fields
	    	// directly.
	    	field.setAccessible(true);
	    	fields.add(field);
	    }
	    compositeIds.put(entityClass, fields);
	}
	
}
