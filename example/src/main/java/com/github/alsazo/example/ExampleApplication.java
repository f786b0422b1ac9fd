/*
 * Boots the example Spring application and wires the library's beans together. One DataMapperImpl
 * with the entity annotation introspector is shared by the admin handler, the audit handler and
 * the web configuration. The admin handler gets the transaction manager and the grid files on the
 * classpath, and the audit interceptor gets the audit handler. Entity scanning covers both this
 * package and the package of AuditObject, so audit rows are mapped in the same persistence unit as
 * the application's entities. Once the context is ready, the transaction manager and then the
 * admin handler are initialized, in that order.
 */
package com.github.alsazo.example;

import com.github.alsazo.admin.AdminHandlerImpl;
import com.github.alsazo.audit.AuditEntityInterceptor;
import com.github.alsazo.audit.AuditHandlerImpl;
import com.github.alsazo.audit.jpa.AuditObject;
import com.github.alsazo.entity.EntityAnnotationIntrospector;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntityTrxManagerImpl;
import com.github.alsazo.filter.MDCFilter;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.util.BeanUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

@SpringBootApplication
@EntityScan(basePackageClasses = { ExampleApplication.class, AuditObject.class })
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
	
	// The entity listeners on the application's own EntityManagerFactory
	@Bean
	public HibernatePropertiesCustomizer entityIntegrator() {
		// Hibernate reads this property while the EntityManagerFactory is built, so the integrator
		// returned by EntityIntegrator.provider() takes part in building that factory.
		return properties -> properties.put(EntityIntegrator.INTEGRATOR_PROVIDER, EntityIntegrator.provider());
	}
	
	@Bean
	public DataMapperImpl dataMapper() {
		DataMapperImpl dataMapper = new DataMapperImpl();
		dataMapper.setIntrospector(new EntityAnnotationIntrospector());
		return dataMapper;
	}
	
	@Bean
	public EntityTrxManagerImpl entityTrxManager() {
		return new EntityTrxManagerImpl();
	}
	
	@Bean
	public AdminHandlerImpl adminHandler(EntityTrxManagerImpl entityTrxManager, DataMapperImpl dataMapper) {
		AdminHandlerImpl adminHandler = new AdminHandlerImpl();
		adminHandler.setEntityTrxManager(entityTrxManager);
		adminHandler.setDataMapper(dataMapper);
		// The pattern matches only .json files directly under grid/ on the classpath.
		// AdminHelper.getGridAndValidate could read .xml grids, but files of that kind are not
		// picked up with this setting.
		adminHandler.setGridResourcesLocation("classpath:grid/*.json");
		return adminHandler;
	}
	
	@Bean
	public AuditHandlerImpl auditHandler(DataMapperImpl dataMapper) {
		AuditHandlerImpl auditHandler = new AuditHandlerImpl();
		// Handing over the shared mapper means afterPropertiesSet keeps it instead of building a
		// second DataMapperImpl.
		auditHandler.setDataMapper(dataMapper);
		return auditHandler;
	}
	
	@Bean
	public AuditEntityInterceptor auditEntityInterceptor(AuditHandlerImpl auditHandler) {
		AuditEntityInterceptor auditEntityInterceptor = new AuditEntityInterceptor();
		auditEntityInterceptor.setAuditHandler(auditHandler);
		return auditEntityInterceptor;
	}
	
	@Bean
	public FilterRegistrationBean<MDCFilter> mdcFilter(Environment environment) throws Exception {
		return BeanUtil.createFilterBean(environment, new MDCFilter().initialize(), 1, "/*");
	}
	
	@EventListener(ApplicationReadyEvent.class)
	public void initialize(ApplicationReadyEvent event) throws Exception {
		ApplicationContext context = event.getApplicationContext();
		// ApplicationReadyEvent comes after the context is fully refreshed, so every bean the
		// transaction manager looks up in the context already exists. The admin handler is
		// initialized only after the manager.
		context.getBean(EntityTrxManagerImpl.class).initialize(context);
		context.getBean(AdminHandlerImpl.class).initialize();
	}
	
}
