/*
 * Turns Hibernate entity lifecycle events into audit records. Each insert, update and delete
 * handler first calls setRequestContext, which passes only for a non-null entity whose class
 * carries @Audit with value true, and for that entity stores the event's session factory in the
 * current RequestContext. The handler then calls saveAudit with the matching action constant.
 * Pre-event handlers do this only while EntityPreInterceptor.isNotContinue() returns true,
 * post-event handlers always, and load events do nothing. An AuditHandler must be set before
 * Spring calls afterPropertiesSet.
 */
package com.github.alsazo.audit;

import com.github.alsazo.annotation.Audit;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;

import org.hibernate.event.spi.AbstractEvent;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreUpdateEvent;
import org.springframework.beans.factory.InitializingBean;

public class AuditEntityInterceptor implements EntityPreInterceptor, EntityPostInterceptor, InitializingBean {

	/**
	 * Action names passed to AuditHandler.saveAudit; each event kind maps to exactly one of them.
	 */
	public static final String DELETE = "DELETE";
	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	
	private AuditHandler auditHandler;
	
	public void setAuditHandler(AuditHandler auditHandler) {
		this.auditHandler = auditHandler;
	}
	
	/**
	 * Stops bean startup when no AuditHandler was injected, so missing wiring shows up at startup
	 * rather than on the first audited event.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (auditHandler == null) {
			throw new Exception("auditHandler is required");
		}
	}

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		if (setRequestContext(event, event.getEntity())) {
			auditHandler.saveAudit(DELETE, event.getEntity());
		}
	}

	@Override
	public void onPostInsert(PostInsertEvent event) {
		if (setRequestContext(event, event.getEntity())) {
			auditHandler.saveAudit(INSERT, event.getEntity());
		}
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		if (setRequestContext(event, event.getEntity())) {
			auditHandler.saveAudit(UPDATE, event.getEntity());
		}
	}

	@Override
	public void onPostLoad(PostLoadEvent event) { }

	@Override
	public void onPreDelete(PreDeleteEvent event) {
		if (EntityPreInterceptor.isNotContinue()) {
			if (setRequestContext(event, event.getEntity())) {
				auditHandler.saveAudit(DELETE, event.getEntity());
			}
		}
	}

	@Override
	public void onPreUpdate(PreUpdateEvent event) {
		if (EntityPreInterceptor.isNotContinue()) {
			if (setRequestContext(event, event.getEntity())) {
				auditHandler.saveAudit(UPDATE, event.getEntity());
			}		
		}
	}

	@Override
	public void onPreInsert(PreInsertEvent event) {
		if (EntityPreInterceptor.isNotContinue()) {
			if (setRequestContext(event, event.getEntity())) {
				auditHandler.saveAudit(INSERT, event.getEntity());
			}
		}
	}

	@Override
	public void onPreLoad(PreLoadEvent event) { }
	
	/**
	 * Gate shared by every auditing handler: it returns true only for an auditable entity, and as
	 * a side effect puts the session factory under
	 * EntityIntegrator.SESSION_FACTORY_CONTEXT_ATTRIBUTE before saveAudit runs.
	 */
	private boolean setRequestContext(AbstractEvent event, Object entity) {
		if (entity == null) {
			return false;			
		}			
		// The annotation is read from the entity's runtime class, and @Audit(false) is treated the
		// same as no annotation.
		Audit audit = entity.getClass().getAnnotation(Audit.class);			
		if (audit == null || !audit.value()) {
			return false;
		}		
		RequestContext.currentContext().setAttribute(
			EntityIntegrator.SESSION_FACTORY_CONTEXT_ATTRIBUTE, 
			event.getSession().getSessionFactory()
		);		
		return true;
	}

}
