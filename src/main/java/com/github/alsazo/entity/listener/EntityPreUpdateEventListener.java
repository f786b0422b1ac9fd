/*
 * Stamps the updater and update time on audited entities before Hibernate writes an update, then
 * runs the request's pre-update interceptors; it never vetoes the update.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.audit.AuditInfo;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;
import com.github.alsazo.util.TimeUtil;

import java.util.List;

import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;

public class EntityPreUpdateEventListener implements PreUpdateEventListener {

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		// While the skip-listener flag is set, neither auditing nor interceptors run, and the
		// update proceeds unchanged.
		if (EntityIntegrator.isSkipListener()) {
			return false;
		}
		Object entity = event.getEntity();
		if (entity instanceof EntityAudit) {
			EntityAudit entityAudit = (EntityAudit) entity;
			AuditInfo auditInfo = (AuditInfo) RequestContext.currentContext().getAttribute(AuditInfo.CONTEXT_ATTRIBUTE);
			String auditor = auditInfo != null ? auditInfo.getAuditor() : null;
			if (auditor == null) {
				auditor	= "";
			}
			// Each value is set on the entity and mirrored into the event's state array, which
			// Hibernate uses for the written row; a missing auditor is stored as the empty string.
			entityAudit.setUpdatedBy(auditor);
			EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_UPDATED_BY, entityAudit.getUpdatedBy());
			entityAudit.setUpdatedOn(TimeUtil.currentEpochMillis());
			EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_UPDATED_ON, entityAudit.getUpdatedOn());
		}
		interceptor(event);
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private void interceptor(PreUpdateEvent event) {
		// Skipped while the skip-interceptor flag is set, as it is during the soft-delete
		// listeners' internal updates.
		if (EntityIntegrator.isSkipInterceptor()) {
			return;
		}
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPreInterceptor) {
					((EntityPreInterceptor) interceptor).onPreUpdate(event);
				}
			}
		}
	}
}
