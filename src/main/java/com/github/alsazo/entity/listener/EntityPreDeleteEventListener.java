/*
 * Turns deletes of soft-delete entities into an update of their delete flag, and runs the
 * request's delete interceptors around that update. For such an entity, onPreDelete looks the row
 * up in a separate session, flags it deleted there and mirrors the flag into the event's deleted
 * state. It then returns true, which vetoes Hibernate's own delete. Other entities return false,
 * so their delete goes ahead. Interceptors come from the RequestContext list: pre ones run before
 * the lookup and post ones after a successful flag change, while flags on EntityIntegrator and
 * EntityPreInterceptor keep the internal write from triggering them again.
 */
package com.github.alsazo.entity.listener;

import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.query.Query;

public class EntityPreDeleteEventListener implements PreDeleteEventListener {
	
	@Override
	public boolean onPreDelete(PreDeleteEvent event) {
		// While the skip-listener flag is set, the delete is vetoed outright, with no interceptors
		// and no lookup; the soft-delete path below sets that flag before it returns.
		if (EntityIntegrator.isSkipListener()) {
			return true;
		}
		interceptorPre(event);
		Object entity	= event.getEntity();
		if (entity instanceof EntitySoftDelete) {
			Session session = event.getSession();
			Serializable id = event.getId();
			Session newSession = null;
			boolean isDeleted = false;
			// Set before the inner session opens and cleared in the finally block, so interceptor
			// methods reached during the internal update return early.
			EntityIntegrator.setSkipInterceptor();
			try {
				newSession = session.getSessionFactory().openSession();
				CriteriaBuilder builder			= newSession.getCriteriaBuilder();
				CriteriaQuery criteriaQuery 	= builder.createQuery(entity.getClass());
				Root root 						= criteriaQuery.from(entity.getClass());
				// A null list means a single identifier, so the match is on the persister's
				// identifier property against the event id; otherwise every composite field is
				// matched against its current value in the entity.
				List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
				List<Predicate> predicates = new ArrayList<Predicate>();
				if (compositeIds != null) {
					for (Field composite : compositeIds) {
						predicates.add(builder.equal(root.get(composite.getName()), composite.get(entity)));
					}
				} else {
					predicates.add(builder.equal(root.get(event.getPersister().getIdentifierPropertyName()), id));
				}
				criteriaQuery.select(root).where(predicates.toArray(new Predicate[] {}));
				Query<?> query = newSession.createQuery(criteriaQuery);
				Object dbEntity = query.uniqueResult();
				// Three outcomes: a live row is flagged and committed in the inner session's own
				// transaction; an already flagged row gets no write; no row at all counts as
				// already deleted, so no post interceptors fire.
				if (dbEntity != null) {
					EntitySoftDelete dbSoftDelete = (EntitySoftDelete) dbEntity;
					isDeleted = EntitySoftDelete.FLAG_DELETE_YES.equals(dbSoftDelete.getIsDeleted());
					if (!isDeleted) {
						dbSoftDelete.setIsDeleted(EntitySoftDelete.FLAG_DELETE_YES);
						EntityIntegrator.updateEntityPersisterState(
							event.getPersister(),
							event.getDeletedState(),
							EntitySoftDelete.FIELD_DELETE,
							EntitySoftDelete.FLAG_DELETE_YES
						);
						newSession.getTransaction().begin();
						newSession.update(dbEntity);
						newSession.getTransaction().commit();
					}
				} else {
					isDeleted = true;
				}
			} catch (Exception e) {
				// Any failure in the lookup or the write surfaces wrapped in
				// ExceptionInInitializerError, after the finally block has cleared the flag and
				// closed the session.
				throw new ExceptionInInitializerError(e);
			} finally {
				EntityIntegrator.removeSkipInterceptor();
				if (newSession != null) {
					newSession.close();
				}
			}
			// Post interceptors get a PostDeleteEvent built from this event's data, since
			// Hibernate raises none for a vetoed delete; the not-continue flag is set only while
			// they run.
			if (!isDeleted) {
				EntityPreInterceptor.setNotContinue();
				try {
					PostDeleteEvent postDeleteEvent = new PostDeleteEvent(entity, id, event.getDeletedState(), event.getPersister(), event.getSession());
					interceptorPost(postDeleteEvent);
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					EntityPreInterceptor.removeNotContinue();
				}
			}
			// The skip-listener flag makes later calls to this listener and to the update listener
			// return early, and returning true vetoes the real delete, so the flag update is the
			// only change made to the row.
			EntityIntegrator.setSkipListener();
			return true;
		}
		return false;
	}

	
	@SuppressWarnings("unchecked")
	private void interceptorPre(PreDeleteEvent event) {
		if (EntityIntegrator.isSkipInterceptor()) {
			return;
		}
		// The list is read from the current RequestContext on each call; when it is absent nothing
		// runs, and only EntityPreInterceptor entries are called, in list order.
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPreInterceptor) {
					((EntityPreInterceptor) interceptor).onPreDelete(event);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void interceptorPost(PostDeleteEvent event) {
		if (EntityIntegrator.isSkipInterceptor()) {
			return;
		}
		List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
		if (interceptors != null) {
			for (EntityInterceptor interceptor : interceptors) {
				if (interceptor instanceof EntityPostInterceptor) {
					((EntityPostInterceptor) interceptor).onPostDelete(event);
				}
			}
		}
	}
	
}
