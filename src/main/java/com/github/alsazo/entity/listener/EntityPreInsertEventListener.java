/*
 * Stamps audit fields on inserts and turns an insert that hits a soft-deleted row into a revival
 * of that row. onPreInsert first fills the audit fields and runs the request's pre interceptors.
 * For soft-delete entities it then looks the key up in a separate session. A live row raises a
 * duplicate-key error. A flagged row receives the new values, is unflagged and updated there, and
 * the real insert is vetoed. With no row, the entity is marked not deleted and the insert
 * proceeds. The audit and interceptor helpers read shared RequestContext attributes, and
 * EntityIntegrator flags keep the internal update from triggering interceptors again.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.audit.AuditInfo;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityAudit;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;
import com.github.alsazo.util.TimeUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.Query;
import org.springframework.beans.BeanUtils;

public class EntityPreInsertEventListener implements PreInsertEventListener {

	/**
	 * Fields left untouched when new values are copied onto a revived row; the key fields are
	 * added to this list on each call.
	 */
	private final static List<String> IGNORED_FIELDS = Arrays.asList(EntityAudit.FIELD_CREATED_BY, EntityAudit.FIELD_CREATED_ON, EntityAudit.FIELD_UPDATED_BY, EntityAudit.FIELD_UPDATED_ON, EntitySoftDelete.FIELD_DELETE);

	@Override
	public boolean onPreInsert(PreInsertEvent event) {
		Object entity = event.getEntity();
		// Runs with isDataExist false, so only audit fields that are still null get the current
		// auditor and time.
		audit(entity, event, false);
		interceptorPre(event);
		if (entity instanceof EntitySoftDelete) {
			boolean updated = false;
			Session session = event.getSession();
			Serializable id = event.getId();
			Session newSession = null;
			// Cleared in the finally block; while it is set, interceptor methods reached during
			// the internal update return early.
			EntityIntegrator.setSkipInterceptor();
			try {
				newSession = session.getSessionFactory().openSession();
				CriteriaBuilder builder			= newSession.getCriteriaBuilder();
				CriteriaQuery criteriaQuery 	= builder.createQuery(entity.getClass());
				Root root 						= criteriaQuery.from(entity.getClass());
				List<Field> compositeIds	= EntityIntegrator.getCompositeIds(entity.getClass());
				List<Predicate> predicates 	= new ArrayList<Predicate>();
				// Names the matched fields for the error text: for composite fields a and b it
				// ends as "a,b,", otherwise it is the identifier property name.
				String key = "";
				if (compositeIds != null) {
					for (Field composite : compositeIds) {
						predicates.add(builder.equal(root.get(composite.getName()), composite.get(entity)));
						key = key + composite.getName() + ",";
					}
				} else {
					key = event.getPersister().getIdentifierPropertyName();
					predicates.add(builder.equal(root.get(key), id));
				}
				criteriaQuery.select(root).where(predicates.toArray(new Predicate[] {}));
				Query<?> query = newSession.createQuery(criteriaQuery);
				Object dbEntity = query.uniqueResult();
				if (dbEntity != null) {
					EntitySoftDelete entitySoftDelete = (EntitySoftDelete) dbEntity;
					// A live row with the same key is a real duplicate; this exception is a
					// SQLException, so the first catch below rethrows it as Hibernate's
					// ConstraintViolationException.
					if (EntitySoftDelete.FLAG_DELETE_NO.equals(entitySoftDelete.getIsDeleted())) {
						throw new SQLIntegrityConstraintViolationException("Duplicate entry '" + id + "' for key '" + key + "'");
					}
					// Copying skips the audit fields, the delete flag and the key fields, so the
					// revived row keeps its identity; its flag is set explicitly next.
					List<String> ignoredFields = new ArrayList<String>(IGNORED_FIELDS);
					if (compositeIds != null) {
						for (Field composite : compositeIds) {
							ignoredFields.add(composite.getName());
						}
					} else {
						ignoredFields.add(event.getPersister().getIdentifierPropertyName());
					}
					BeanUtils.copyProperties(entity, dbEntity, ignoredFields.toArray(new String[] {}));
					entitySoftDelete.setIsDeleted(EntitySoftDelete.FLAG_DELETE_NO);
					EntityIntegrator.updateEntityPersisterState(
						event.getPersister(), 
						event.getState(), 
						EntitySoftDelete.FIELD_DELETE, 
						EntitySoftDelete.FLAG_DELETE_NO
					);
					// With isDataExist true, all four audit fields are overwritten, so the revived
					// row gets the current auditor and one shared timestamp for both created and
					// updated.
					audit(dbEntity, event, true);
					newSession.getTransaction().begin();
					newSession.update(dbEntity);
					newSession.getTransaction().commit();
					// Copies everything back, key and audit values included, so the caller's
					// object matches the row the inner session wrote.
					BeanUtils.copyProperties(dbEntity, entity);
					updated = true;					
				}
			} catch (SQLException e) {
				throw new ConstraintViolationException(e.getMessage(), e, null);
			} catch (Exception e) {
				throw new HibernateException(e);
			} finally {
				EntityIntegrator.removeSkipInterceptor();
				if (newSession != null) {
					newSession.close();
				}
			}
			// After a revival, post interceptors get a synthesized PostInsertEvent, with the
			// not-continue flag set only while they run. Then the skip-listener flag is set, and
			// returning true vetoes Hibernate's insert of a second row.
			if (updated) {
				EntityPreInterceptor.setNotContinue();
				try {
					PostInsertEvent postInsertEvent = new PostInsertEvent(entity, id, event.getState(), event.getPersister(), event.getSession());					
					interceptorPost(postInsertEvent);
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					EntityPreInterceptor.removeNotContinue();
				}
				EntityIntegrator.setSkipListener();
				return true;
			} else {
				((EntitySoftDelete) entity).setIsDeleted(EntitySoftDelete.FLAG_DELETE_NO);
				// With no existing row, the new entity is inserted normally with its flag set to
				// not deleted, in both the object and the event state.
				EntityIntegrator.updateEntityPersisterState(
					event.getPersister(), 
					event.getState(), 
					EntitySoftDelete.FIELD_DELETE,
					EntitySoftDelete.FLAG_DELETE_NO
				);
			}
			
		}
		// Returning false lets the insert go ahead; entities that are not soft-delete entities
		// always reach here.
		return false;
	}
	
	/**
	 * Sets the four audit fields on the given object and mirrors each one into the event's state
	 * array; a null entity falls back to the event's entity, and a missing AuditInfo or auditor
	 * becomes the empty string.
	 */
	private void audit(final Object entity, PreInsertEvent event, boolean isDataExist) {
		Object object = entity == null ? event.getEntity() : entity;
		if (object instanceof EntityAudit) {
			EntityAudit entityAudit = (EntityAudit) object;
			AuditInfo auditInfo = (AuditInfo) RequestContext.currentContext().getAttribute(AuditInfo.CONTEXT_ATTRIBUTE);
			String auditor = auditInfo != null ? auditInfo.getAuditor() : null;
			if (auditor == null) {
				auditor = "";
			}
			if (entityAudit.getCreatedBy() == null || isDataExist) {
				entityAudit.setCreatedBy(auditor);
				EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_CREATED_BY, auditor);
			}
			if (entityAudit.getUpdatedBy() == null || isDataExist) {
				entityAudit.setUpdatedBy(auditor);
				EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_UPDATED_BY, auditor);
			}
			// One timestamp is read for both created and updated time, so when both are set in one
			// call they are equal.
			Long now = TimeUtil.currentEpochMillis();
			if (entityAudit.getCreatedOn() == null || isDataExist) {
				entityAudit.setCreatedOn(now);
				EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_CREATED_ON, now);
			}
			if (entityAudit.getUpdatedOn() == null || isDataExist) {
				entityAudit.setUpdatedOn(now);
				EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), EntityAudit.FIELD_UPDATED_ON, now);
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void interceptorPre(PreInsertEvent event) {
		if (EntityIntegrator.isSkipInterceptor()) {
			return;
		}
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPreInterceptor) {
					((EntityPreInterceptor) interceptor).onPreInsert(event);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void interceptorPost(PostInsertEvent event) {
		// Unlike interceptorPre, this does not check the skip-interceptor flag; its only caller
		// runs it after that flag has been cleared.
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPostInterceptor) {
					((EntityPostInterceptor) interceptor).onPostInsert(event);
				}
			}
		}
	}
}
