/*
 * Boots the sample application and checks that an AuditEntityInterceptor records audit rows for an
 * Item insert and update, and that AuditHandlerImpl reads those rows back paged and filtered. The
 * interceptor reaches the persistence layer through RequestContext attributes: the interceptor
 * list and an AuditInfo holding the auditor are set before the transactions and cleared in
 * finally, so later work on the same thread does not pick them up. The query is first parsed from
 * JSON bytes, then its filter is replaced through setFilter to narrow the result to the update
 * row.
 */
package com.github.alsazo.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.entity.EntityTrxManager;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.sample.Item;
import com.github.alsazo.sample.SampleApplication;
import com.github.alsazo.type.ConditionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

// Through the application's own EntityManagerFactory, whose listeners come from EntityIntegrator.provider()
@SpringBootTest(classes = SampleApplication.class)
class AuditHandlerImplTest {

	@Autowired
	EntityManager entityManager;
	@Autowired
	TransactionTemplate transactionTemplate;
	@Autowired
	EntityTrxManager entityTrxManager;

	@Test
	void auditRowsArePagedAndFiltered() throws Exception {
		// The handler is initialised before it is handed to the interceptor, and the interceptor's
		// afterPropertiesSet runs only after setAuditHandler.
		AuditHandlerImpl auditHandler = new AuditHandlerImpl();
		auditHandler.afterPropertiesSet();
		AuditEntityInterceptor interceptor = new AuditEntityInterceptor();
		interceptor.setAuditHandler(auditHandler);
		interceptor.afterPropertiesSet();
		AuditInfo auditInfo = new AuditInfo();
		auditInfo.setAuditor("carol");
		// Both attributes must be in place before the transactions run; the auditor "carol"
		// asserted on the row comes from this AuditInfo.
		RequestContext.currentContext().setAttribute(AuditInfo.CONTEXT_ATTRIBUTE, auditInfo);
		RequestContext.currentContext().setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, Collections.singletonList(interceptor));
		Item item = new Item();
		item.label = UUID.randomUUID().toString();
		try {
			// Two separate transactions make the insert and the update commit on their own, giving
			// two audit rows. The second changes a managed entity, so JPA flushes the new label at
			// commit without an explicit merge.
			transactionTemplate.executeWithoutResult(status -> entityManager.persist(item));
			transactionTemplate.executeWithoutResult(status -> entityManager.find(Item.class, item.id).label = "renamed");
		} finally {
			RequestContext.currentContext().setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, null);
			RequestContext.currentContext().setAttribute(AuditInfo.CONTEXT_ATTRIBUTE, null);
		}

		// The LIKE filter on content with the item's id picks only rows about this Item. "count"
		// asks for the total, and "ignoreBytes" drops the "bytes" field from each row.
		AuditRequest request = auditHandler.getAuditRequest(("{\"type\": \"" + Item.class.getName() + "\", \"ignoreBytes\": true, "
				+ "\"page\": {\"index\": 1, \"size\": 1, \"count\": true}, "
				+ "\"filter\": [{\"field\": \"content\", \"condition\": \"LIKE\", \"value\": \"%" + item.id + "%\"}]}").getBytes());
		Page<JsonNode> page = auditHandler.getAuditList(entityTrxManager.getDefaultTrxManagerInfo(), request);
		// Two records are one for the persist and one for the update, though the page size of 1
		// returns a single row.
		assertEquals(Long.valueOf(2), page.getRecords());
		assertEquals(1, page.getData().size());
		assertFalse(page.getData().get(0).has("bytes"));

		// Both filters are ANDed, so adding action EQUAL UPDATE leaves only the update row.
		request.setFilter(Arrays.asList(WhereFilter.AND("content", ConditionType.LIKE, "%" + item.id + "%"), 
				WhereFilter.AND("action", ConditionType.EQUAL, AuditEntityInterceptor.UPDATE)));
		JsonNode update = auditHandler.getAuditList(entityTrxManager.getDefaultTrxManagerInfo(), request).getData().get(0);
		assertEquals("carol", update.get("auditor").asText());
		assertEquals(Item.class.getName(), update.get("type").asText());
		// The stored content reflects the entity after the change, so the new label appears in it.
		assertTrue(update.get("content").asText().contains("renamed"));
	}

}
