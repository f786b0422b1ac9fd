/*
 * Builds one EntityIntegrator over an in-memory H2 database that every test shares, then drives
 * Hibernate sessions through it to check audit columns, soft delete and revive, interceptor
 * dispatch, audit rows and id generators. The auditor and the interceptor list are request state
 * kept in RequestContext, and they are cleared after each test so neither leaks into the next one.
 * The helpers open a fresh session for each unit of work, so every find reads committed rows
 * rather than a session's cached copy.
 */
package com.github.alsazo.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.audit.AuditEntityInterceptor;
import com.github.alsazo.audit.AuditHandlerImpl;
import com.github.alsazo.audit.AuditInfo;
import com.github.alsazo.audit.jpa.AuditObject;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.interceptor.EntityInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostCollectionInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostCommitInterceptor;
import com.github.alsazo.entity.interceptor.EntityPostInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreCollectionInterceptor;
import com.github.alsazo.entity.interceptor.EntityPreInterceptor;
import com.github.alsazo.sample.Item;
import com.github.alsazo.sample.Keyed;
import com.github.alsazo.sample.Note;
import com.github.alsazo.sample.Pair;
import com.github.alsazo.sample.Person;
import com.github.alsazo.sample.Team;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.util.ErrorUtil;
import com.github.alsazo.generator.StringIdGenerator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityIntegratorTest {

	/**
	 * Built once in build and closed in destroy, so all tests write to the same schema and must
	 * not reuse each other's ids unless they mean to.
	 */
	static EntityIntegrator integrator;

	@BeforeAll
	static void build() {
		Map<String, Object> settings = new HashMap<>();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
		// without it the schema would vanish between the short-lived sessions below.
		settings.put("hibernate.connection.url", "jdbc:h2:mem:integrator;DB_CLOSE_DELAY=-1");
		settings.put("hibernate.hbm2ddl.auto", "create-drop");
		// AuditObject is registered beside the sample entities so the audit interceptor can store
		// its rows and the audit test can query them.
		integrator = EntityIntegrator.of(Arrays.asList(Person.class, Team.class, Note.class, Item.class, Pair.class, Keyed.class, AuditObject.class), settings);
	}

	@AfterAll
	static void destroy() {
		integrator.getSessionFactory().close();
	}

	@AfterEach
	void clearContext() {
		// Both attributes are reset because JUnit does not fix test order, and a leftover auditor
		// or interceptor list would change the audit columns and events seen by the next test.
		RequestContext.currentContext().setAttribute(AuditInfo.CONTEXT_ATTRIBUTE, null);
		RequestContext.currentContext().setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, null);
	}

	/**
	 * Commits through TrxManagerInfo.commit rather than the raw transaction. If work or the commit
	 * throws, the exception propagates and try-with-resources still closes the session, which the
	 * duplicate-id check relies on.
	 */
	static void inTransaction(Consumer<Session> work) {
		try (Session session = integrator.getSessionFactory().openSession()) {
			session.beginTransaction();
			work.accept(session);
			TrxManagerInfo.commit(session);
		}
	}

	/**
	 * Uses its own session, so the entity comes straight from the database after the writer's
	 * commit, not from any cache of the writing session.
	 */
	static <T> T find(Class<T> type, Object id) {
		try (Session session = integrator.getSessionFactory().openSession()) {
			return session.find(type, id);
		}
	}

	/**
	 * Puts an AuditInfo carrying this name into the request context, where audit columns and audit
	 * rows pick it up.
	 */
	static void auditor(String name) {
		AuditInfo auditInfo = new AuditInfo();
		auditInfo.setAuditor(name);
		RequestContext.currentContext().setAttribute(AuditInfo.CONTEXT_ATTRIBUTE, auditInfo);
	}

	@Test
	void auditColumnsOnInsertAndUpdate() throws Exception {
		Person person = new Person();
		inTransaction(session -> session.save(person));
		Person stored = find(Person.class, person.id);
		// With no auditor set, createdBy is expected to be the empty string, not null.
		assertEquals("", stored.getCreatedBy());
		assertNotNull(stored.getCreatedOn());

		auditor("ann");
		Person other = new Person();
		inTransaction(session -> session.save(other));
		auditor("bob");
		// Lets the clock move on so updatedOn can be strictly greater than createdOn; two writes
		// in the same tick would fail the comparison below.
		Thread.sleep(5);
		// The change is made on a managed entity and flushed at commit, with no explicit update
		// call.
		inTransaction(session -> session.find(Person.class, other.id).name = "changed");
		stored = find(Person.class, other.id);
		assertEquals("ann", stored.getCreatedBy());
		assertEquals("bob", stored.getUpdatedBy());
		assertTrue(stored.getUpdatedOn() > stored.getCreatedOn());

		// After setSkipListener the test checks only that the write still lands; it does not check
		// the audit columns.
		EntityIntegrator.setSkipListener();
		inTransaction(session -> session.find(Person.class, other.id).name = "unaudited");
		assertEquals("unaudited", find(Person.class, other.id).name);
	}

	@Test
	void softDeleteReviveAndDuplicate() {
		Note note = new Note();
		note.text = "first";
		inTransaction(session -> session.save(note));
		// Deleting a Note keeps the row and sets its isDeleted flag to yes, which is why find
		// still returns it.
		inTransaction(session -> session.delete(session.find(Note.class, note.id)));
		assertEquals(EntitySoftDelete.FLAG_DELETE_YES, find(Note.class, note.id).getIsDeleted());

		Note again = new Note();
		// Saving a new Note under the id of a soft-deleted one revives that row: the flag goes
		// back to no and the text is overwritten. The flush and the isOpen check show the session
		// stays usable, so the Person saved afterwards in the same transaction also commits.
		again.id = note.id;
		again.text = "second";
		Person alongside = new Person();
		inTransaction(session -> {
			session.save(again);
			session.flush();
			assertTrue(session.isOpen());
			session.save(alongside);
		});
		Note revived = find(Note.class, note.id);
		assertEquals(EntitySoftDelete.FLAG_DELETE_NO, revived.getIsDeleted());
		assertEquals("second", revived.text);
		assertNotNull(find(Person.class, alongside.id));

		// The same id is now live again, so this save must fail, and ErrorUtil.isDuplicateEntry
		// must recognize the resulting exception.
		Note duplicate = new Note();
		duplicate.id = note.id;
		Throwable e = assertThrows(RuntimeException.class, () -> inTransaction(session -> session.save(duplicate)));
		assertTrue(ErrorUtil.isDuplicateEntry(e));
	}

	/**
	 * Returns a dynamic proxy that implements the given interceptor interfaces and records each
	 * call as "method:EventClass". Every interceptor method is expected to take a Hibernate event
	 * as its first argument.
	 */
	static EntityInterceptor recorder(List<String> events, Class<?>... types) {
		return (EntityInterceptor) Proxy.newProxyInstance(EntityIntegratorTest.class.getClassLoader(), types, (proxy, method, args) -> {
			events.add(method.getName() + ":" + ((org.hibernate.event.spi.AbstractEvent) args[0]).getClass().getSimpleName());
			return null;
		});
	}

	@Test
	void interceptorsReceiveTheirEvents() {
		List<String> events = new ArrayList<>();
		List<String> commits = new ArrayList<>();
		// The first recorder implements the pre, post and collection interfaces; the second
		// implements only the post-commit interface. That split keeps events delivered at flush
		// apart from those delivered after commit.
		RequestContext.currentContext().setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, Arrays.asList(
			recorder(events, EntityPreInterceptor.class, EntityPostInterceptor.class, EntityPreCollectionInterceptor.class, EntityPostCollectionInterceptor.class), 
			recorder(commits, EntityPostCommitInterceptor.class)));
		Team team = new Team();
		team.persons = new ArrayList<>();
		try (Session session = integrator.getSessionFactory().openSession()) {
			session.beginTransaction();
			session.save(team);
			// The flush fires the insert and collection-recreate events at once, while the
			// post-commit list must stay empty until the commit.
			session.flush();
			assertTrue(events.containsAll(Arrays.asList("onPreInsert:PreInsertEvent", "onPostInsert:PostInsertEvent", 
					"onPreRecreateCollection:PreCollectionRecreateEvent", "onPostRecreateCollection:PostCollectionRecreateEvent")), events.toString());
			assertTrue(commits.isEmpty());
			TrxManagerInfo.commit(session);
		}
		assertEquals(Arrays.asList("onPostInsert:PostInsertEvent"), commits);
		inTransaction(session -> session.find(Team.class, team.id).name = "changed");
		inTransaction(session -> session.delete(session.find(Team.class, team.id)));
		assertTrue(events.containsAll(Arrays.asList("onPreLoad:PreLoadEvent", "onPostLoad:PostLoadEvent", "onPreUpdate:PreUpdateEvent", 
				"onPostUpdate:PostUpdateEvent", "onPreDelete:PreDeleteEvent", "onPostDelete:PostDeleteEvent")), events.toString());
		// Each committed transaction adds exactly one post-commit event, in the order insert,
		// update, delete; load events never reach this recorder.
		assertEquals(Arrays.asList("onPostInsert:PostInsertEvent", "onPostUpdate:PostUpdateEvent", "onPostDelete:PostDeleteEvent"), commits);
	}

	@Test
	void auditedEntitiesLeaveAuditRows() throws Exception {
		// The handler and interceptor are wired by hand, and afterPropertiesSet is called after
		// the setters, as a container would do.
		AuditHandlerImpl auditHandler = new AuditHandlerImpl();
		auditHandler.afterPropertiesSet();
		AuditEntityInterceptor interceptor = new AuditEntityInterceptor();
		interceptor.setAuditHandler(auditHandler);
		interceptor.afterPropertiesSet();
		// The audit interceptor becomes the only interceptor for this request context.
		RequestContext.currentContext().setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, Collections.singletonList(interceptor));
		auditor("ann");
		Item item = new Item();
		item.label = "first";
		inTransaction(session -> session.save(item));
		inTransaction(session -> session.find(Item.class, item.id).label = "second");
		inTransaction(session -> session.delete(session.find(Item.class, item.id)));
		// A Person is saved as well; the final count shows this type leaves no audit rows.
		inTransaction(session -> session.save(new Person()));
		try (Session session = integrator.getSessionFactory().openSession()) {
			// Matches rows whose JSON content holds the item id. The alphabetical order by action
			// gives DELETE, INSERT, UPDATE, not the order the changes happened.
			List<AuditObject> rows = session.createQuery("from AuditObject where content like ?1 order by action", AuditObject.class)
					.setParameter(1, "%" + item.id + "%").getResultList();
			assertEquals(Arrays.asList("DELETE", "INSERT", "UPDATE"), Arrays.asList(rows.get(0).getAction(), rows.get(1).getAction(), rows.get(2).getAction()));
			assertEquals(Item.class.getName(), rows.get(0).getType());
			assertEquals("ann", rows.get(0).getAuditor());
			// Each row's content is JSON of the entity at that moment: the insert holds the first
			// label and the update holds the second.
			assertTrue(rows.get(1).getContent().contains("\"label\":\"first\"") && rows.get(2).getContent().contains("\"label\":\"second\""));
			assertEquals(0L, session.createQuery("select count(a) from AuditObject a where a.type = ?1").setParameter(1, Person.class.getName()).getSingleResult());
		}
	}

	@Test
	void idGeneratorsGiveTheirShapeAndKeepASetId() {
		Person person = new Person();
		Team team = new Team();
		Note note = new Note();
		Item item = new Item();
		Item fixed = new Item();
		fixed.id = "fixed-id";
		// All five are saved in one transaction; the ids are readable right after save, before the
		// commit reads anything back.
		inTransaction(session -> Arrays.asList(person, team, note, item, fixed).forEach(session::save));
		// Each entity type has its own generator, and the regexes pin down each id shape: Person,
		// Team, Note and Item differ.
		assertTrue(person.id.matches("\\d{17}\\.\\d{4}"), person.id);
		assertTrue(team.id.matches("[0-9a-f]{32}"), team.id);
		assertTrue(note.id.matches("N-\\d{4}-\\d{5}\\d-\\d{4}-\\d{5}-\\d+-\\d{4}"), note.id);
		assertTrue(item.id.matches("\\d{20}"), item.id);
		// An id set before save is kept, not replaced by the generator.
		assertEquals("fixed-id", find(Item.class, "fixed-id").id);
		// The prefix is global static state that is joined to the Person id with a dot, so it is
		// reset in finally to keep other tests' ids unprefixed.
		StringIdGenerator.setPrefix("P");
		try {
			Person prefixed = new Person();
			inTransaction(session -> session.save(prefixed));
			assertTrue(prefixed.id.matches("P\\.\\d{17}\\.\\d{4}"), prefixed.id);
		} finally {
			StringIdGenerator.setPrefix("");
		}
	}

}
