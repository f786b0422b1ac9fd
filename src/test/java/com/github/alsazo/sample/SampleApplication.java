/*
 * Spring Boot configuration that scans entities in this package and in AuditObject's package, adds
 * the entity integrator to Hibernate's properties, and creates the transaction manager and the
 * admin handler beans. Once the application is ready, it initializes the transaction manager first
 * and then the admin handler.
 */
package com.github.alsazo.sample;

import com.github.alsazo.admin.AdminHandlerImpl;
import com.github.alsazo.audit.jpa.AuditObject;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntityTrxManagerImpl;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

// The caller's part: a Spring Boot application with JPA entities, wiring the entity administration
@SpringBootApplication
@EntityScan(basePackageClasses = { SampleApplication.class, AuditObject.class })
public class SampleApplication {

	@Bean
	public HibernatePropertiesCustomizer entityIntegrator() {
		// The provider is put under EntityIntegrator's key in the Hibernate properties before
		// Spring Boot builds the session factory.
		return properties -> properties.put(EntityIntegrator.INTEGRATOR_PROVIDER, EntityIntegrator.provider());
	}

	@Bean
	public EntityTrxManagerImpl entityTrxManager() {
		return new EntityTrxManagerImpl();
	}

	@Bean
	public AdminHandlerImpl adminHandler(EntityTrxManagerImpl entityTrxManager) {
		AdminHandlerImpl adminHandler = new AdminHandlerImpl();
		// The handler gets the manager bean that Spring passed in, so both share one instance.
		adminHandler.setEntityTrxManager(entityTrxManager);
		// The grid resources are matched by a classpath pattern: every file with an extension in
		// the grid folder.
		adminHandler.setGridResourcesLocation("classpath:grid/*.*");
		return adminHandler;
	}

	// Initialization waits for ApplicationReadyEvent so that every bean already exists. The
	// manager receives the context before the handler initializes, because the handler was given
	// that manager.
	@EventListener(ApplicationReadyEvent.class)
	public void initialize(ApplicationReadyEvent event) throws Exception {
		ApplicationContext context = event.getApplicationContext();
		context.getBean(EntityTrxManagerImpl.class).initialize(context);
		context.getBean(AdminHandlerImpl.class).initialize();
	}

}
