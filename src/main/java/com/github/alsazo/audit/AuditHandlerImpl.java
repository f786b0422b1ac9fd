/*
 * Writes and reads audit rows kept as AuditObject entities. saveAudit serializes a changed object
 * to JSON and stores it with the auditor, action, class name and time, taking the auditor and the
 * SessionFactory from the current thread's RequestContext. getAuditList pages through the rows of
 * one class with PageQuery and returns them as JSON trees. Every public method first checks that
 * afterPropertiesSet has run; that method also supplies a DataMapperImpl with the entity
 * introspector when no mapper was set.
 */
package com.github.alsazo.audit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.alsazo.audit.jpa.AuditObject;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityAnnotationIntrospector;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Page;
import com.github.alsazo.query.PageQuery;
import com.github.alsazo.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.beans.factory.InitializingBean;

public class AuditHandlerImpl implements AuditHandler, InitializingBean {
	
	private boolean initialized = false;
	private DataMapper dataMapper;
	
	public void setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (dataMapper == null) {
			DataMapperImpl impl = new DataMapperImpl();
			impl.setIntrospector(new EntityAnnotationIntrospector());
			dataMapper = impl;
		}
		initialized = true;
	}
	
	// Writes the audit row through the SessionFactory that AuditEntityInterceptor put into the RequestContext
	@Override
	public void saveAudit(String action, Object object) {
		initialized();
		RequestContext context = RequestContext.currentContext();
		AuditInfo auditInfo = (AuditInfo) context.getAttribute(AuditInfo.CONTEXT_ATTRIBUTE);
		String auditor = auditInfo != null ? auditInfo.getAuditor() : null;
		AuditObject auditObject = new AuditObject();
		// A missing AuditInfo or a null auditor is stored as an empty string.
		auditObject.setAuditor(auditor != null ? auditor : "");
		auditObject.setAction(action);
		// getAuditList matches rows by this class name, comparing it through a.type = ?1.
		auditObject.setType(object.getClass().getName());
		auditObject.setContent(dataMapper.writeAsString(object, DataMapper.Format.JSON));
		auditObject.setEntry(TimeUtil.currentEpochMillis());
		// The SessionFactory must already be in the context. The row is saved in a session and
		// transaction opened here, so it is committed apart from any transaction of the caller.
		SessionFactory sessionFactory = (SessionFactory) context.getAttribute(EntityIntegrator.SESSION_FACTORY_CONTEXT_ATTRIBUTE);
		try (Session session = sessionFactory.openSession()) {
			Transaction transaction = session.beginTransaction();
			session.save(auditObject);
			transaction.commit();
		}
	}
	
	@Override
	public AuditRequest getAuditRequest(byte[] bytes) throws Exception {
		initialized();
		return dataMapper.read(bytes, AuditRequest.class);
	}
	
	// The audit rows of the request's type, newest first unless the request orders them
	@Override
	public Page<JsonNode> getAuditList(TrxManagerInfo info, AuditRequest request) {
		initialized();
		AdminRequest adminRequest = new AdminRequest();
		adminRequest.setType(AuditObject.class);
		adminRequest.setFilter(request.getFilter());
		adminRequest.setOrder(request.getOrder());
		adminRequest.setPage(request.getPage());
		PageQuery<AuditObject> pageQuery = new PageQuery<AuditObject>(info, adminRequest, "a")
				.setQuery("from " + AuditObject.class.getSimpleName() + " a where a.type = ?1")
				.setDefaultOrder("-entry");
		// ?1 of the base query is the class name, added to the query's parameters before execute
		// runs.
		pageQuery.getParameters().add(request.getType().getName());
		// Converting through the mapper turns each AuditObject into a JSON tree, which is what
		// allows properties to be removed below.
		Page<JsonNode> page = dataMapper.convert(pageQuery.execute(), new TypeReference<Page<JsonNode>>() {});
		// Only Boolean.TRUE drops the bytes property; a null ignoreBytes keeps it.
		if (Boolean.TRUE.equals(request.getIgnoreBytes()) && page.getData() != null) {
			for (JsonNode node : page.getData()) {
				((ObjectNode) node).remove("bytes");
			}
		}
		return page;
	}
	
	private void initialized() {
		if (!initialized) {
			throw new RuntimeException("AuditHandlerImpl not initialized; call afterPropertiesSet() before using it");
		}
	}
	
}
