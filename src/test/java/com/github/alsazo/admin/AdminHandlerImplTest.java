/*
 * Spring Boot integration tests that run AdminHandlerImpl against the sample entities person,
 * counter, team, pair, keyed and note. Every action goes through execute, which looks the entity
 * up in the default transaction manager and runs one AdminAction. The request, filtered and either
 * helpers build the AdminRequest. Tests keep their rows apart with a random UUID or tag and filter
 * on it, because rows stay behind. The tests cover create, read, update and delete, filtering and
 * paging, single against unique, composite ids and maps, lazy loads, soft delete, entity info and
 * grid loading.
 */
package com.github.alsazo.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.entity.EntitySoftDelete;
import com.github.alsazo.entity.EntityTrxManager;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.mapper.DataMapper.Format;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Grid;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.sample.Counter;
import com.github.alsazo.sample.Keyed;
import com.github.alsazo.sample.Note;
import com.github.alsazo.sample.Pair;
import com.github.alsazo.sample.Person;
import com.github.alsazo.sample.SampleApplication;
import com.github.alsazo.sample.Team;
import com.github.alsazo.type.ConditionType;
import com.github.alsazo.type.IdType;
import com.github.alsazo.type.LogicalType;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * No transactional rollback is declared, so rows one test creates stay visible to the others in
 * the shared context.
 */
@SpringBootTest(classes = SampleApplication.class)
class AdminHandlerImplTest {

	@Autowired
	AdminHandlerImpl admin;
	@Autowired
	EntityTrxManager entityTrxManager;

	/**
	 * T is inferred from the assignment target, so expecting the wrong result type fails with
	 * ClassCastException at the call.
	 */
	private <T> T execute(AdminAction action, String entity, AdminRequest request) throws Exception {
		EntityInfo entityInfo = admin.getEntityInfo(admin.getDefaultTrxManagerInfo(), entity);
		return admin.execute(action, entityInfo, request);
	}

	/**
	 * values alternate between name and value, so request(null, "name", "Ann", "age", 30) gives
	 * {name=Ann, age=30}. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static AdminRequest request(Object id, Object... values) {
		AdminRequest request = new AdminRequest();
		request.setId(id);
		Map<String, Object> value = new HashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			value.put((String) values[i], values[i + 1]);
		}
		request.setValue(value);
		return request;
	}

	static AdminRequest filtered(WhereFilter... filters) {
		AdminRequest request = new AdminRequest();
		// The filters are copied into an ArrayList so the request's filter list can grow, which a
		// plain Arrays.asList list cannot.
		request.setFilter(new ArrayList<>(Arrays.asList(filters)));
		return request;
	}

	// A nested group: first or second
	static WhereFilter either(WhereFilter first, WhereFilter second) {
		// This mutates the caller's second filter.
		second.setLogical(LogicalType.or);
		WhereFilter group = new WhereFilter();
		group.setFilter(Arrays.asList(first, second));
		return group;
	}

	private static String cause(Exception e) {
		// The expected text sits on the cause when the handler wraps the failure, so the cause's
		// message is used when there is one.
		return (e.getCause() != null ? e.getCause() : e).getMessage();
	}

	/**
	 * Covers the full create, read, update and delete cycle plus id generation.
	 */
	@Test
	void createReadUpdateDelete() throws Exception {
		// birth goes in as text and is parsed through the field's format. Only the year is
		// asserted, so the day and month order does not matter.
		Person created = execute(AdminAction.create, "person", request(null, "name", "Ann", "age", 30, "birth", "01/02/1990"));
		Person read = execute(AdminAction.unique, "person", request(created.id));
		assertEquals("Ann", read.name);
		assertEquals(1990, read.birth.getYear());

		// age is sent as the text "31" and comes back as the number 31. name, which was not sent,
		// stays "Ann".
		Person updated = execute(AdminAction.update, "person", request(created.id, "age", "31"));
		assertEquals(31, updated.age);
		read = execute(AdminAction.unique, "person", request(created.id));
		assertEquals("Ann", read.name);
		assertEquals(31, read.age);

		Person deleted = execute(AdminAction.delete, "person", request(created.id));
		assertEquals(created.id, deleted.id);
		// unique on a removed id gives null rather than an error.
		assertNull(execute(AdminAction.unique, "person", request(created.id)));
		Exception e = assertThrows(RuntimeException.class, () -> execute(AdminAction.delete, "person", request(null)));
		assertEquals("id is required", cause(e));
		// A counter created without an id receives a generated one.
		Counter counter = execute(AdminAction.create, "counter", request(null, "name", "generated"));
		assertNotNull(counter.id);
	}

	/**
	 * Exercises filters, ordering, both paging styles, field selection and name validation on four
	 * tagged rows.
	 */
	@Test
	void listFiltersOrdersAndPages() throws Exception {
		// An 8-character tag from a random UUID keeps these rows apart from those of other tests.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		for (int age = 1; age <= 4; age++) {
			// Creates tag-1, tag-2 and tag-3 with ages 1 to 3, and tag-4 with a null age.
			execute(AdminAction.create, "person", request(null, "name", tag + "-" + age, "age", age < 4 ? age : null));
		}
		WhereFilter mine = WhereFilter.AND("name", ConditionType.LIKE, tag + "%");
		// BETWEEN takes a two-element list of text and includes both ends, so ages 2 and 3 match.
		// "-age" lists them as 3 then 2.
		AdminRequest request = filtered(mine, WhereFilter.AND("age", ConditionType.BETWEEN, Arrays.asList("2", "3")));
		request.setOrder(Arrays.asList("-age"));
		List<Person> list = execute(AdminAction.list, "person", request);
		assertEquals(Arrays.asList(3, 2), Arrays.asList(list.get(0).age, list.get(1).age));

		// LIKE AND (age = 1 OR age IS NULL) matches tag-1 and tag-4.
		request = filtered(mine, either(WhereFilter.AND("age", ConditionType.EQUAL, "1"), WhereFilter.AND("age", ConditionType.IS_NULL, null)));
		request.setOrder(Arrays.asList("name"));
		list = execute(AdminAction.list, "person", request);
		assertEquals(Arrays.asList(tag + "-1", tag + "-4"), Arrays.asList(list.get(0).name, list.get(1).name));

		request = filtered(mine);
		request.setOrder(Arrays.asList("name"));
		// Page 2 of size 3 with counting: 4 records give 2 pages, and the second page starts at
		// tag-4.
		Page<Person> page = Page.of(2, 3);
		page.setCount(true);
		request.setPage(page);
		page = execute(AdminAction.list, "person", request);
		assertEquals(Long.valueOf(4), page.getRecords());
		assertEquals(Long.valueOf(2), page.getTotal());
		assertEquals(tag + "-4", page.getData().get(0).name);

		// With all set and index and size null, every one of the 4 rows returns and index stays
		// null.
		page = new Page<>();
		page.setIndex(null);
		page.setSize(null);
		page.setAll(true);
		request.setPage(page);
		page = execute(AdminAction.list, "person", request);
		assertEquals(4, page.getData().size());
		assertNull(page.getIndex());

		// Without a page the result is a plain list: start 1 skips tag-1 and limit 2 stops after
		// tag-3.
		request.setPage(null);
		request.setStart(1);
		request.setLimit(2);
		list = execute(AdminAction.list, "person", request);
		assertEquals(Arrays.asList(tag + "-2", tag + "-3"), Arrays.asList(list.get(0).name, list.get(1).name));

		// Selected fields turn each row into an Object[] of name then age.
		request.setField(Arrays.asList("name", "age"));
		List<Object[]> rows = execute(AdminAction.list, "person", request);
		assertEquals(tag + "-2", rows.get(0)[0]);
		assertEquals(2, rows.get(0)[1]);

		AdminRequest named = filtered(mine);
		// A space inside a field or order entry is rejected, so descending order must be written
		// "-name".
		named.setField(Arrays.asList("name age"));
		Exception e = assertThrows(RuntimeException.class, () -> execute(AdminAction.list, "person", named));
		assertEquals("Invalid field: name age", cause(e));
		named.setField(null);
		named.setOrder(Arrays.asList("name desc"));
		e = assertThrows(RuntimeException.class, () -> execute(AdminAction.list, "person", named));
		assertEquals("Invalid field: name desc", cause(e));
	}

	/**
	 * With two rows of the same name, single returns the first by order and unique refuses.
	 */
	@Test
	void singleTakesTheFirstAndUniqueRefusesMany() throws Exception {
		String name = UUID.randomUUID().toString();
		execute(AdminAction.create, "person", request(null, "name", name, "age", 2));
		execute(AdminAction.create, "person", request(null, "name", name, "age", 1));
		AdminRequest request = filtered(WhereFilter.AND("name", ConditionType.EQUAL, name));
		request.setOrder(Arrays.asList("age"));
		// Ordering by age makes the age 1 row first.
		Person first = execute(AdminAction.single, "person", request);
		assertEquals(1, first.age);
		Exception e = assertThrows(RuntimeException.class, () -> execute(AdminAction.unique, "person", filtered(WhereFilter.AND("name", ConditionType.EQUAL, name))));
		assertEquals("Multiple data result", cause(e));
	}

	/**
	 * Covers a two-part id given as a map, map keys of one and two fields, key errors, and an
	 * embedded id class.
	 */
	@Test
	void compositeAndEmbeddedIdsAndMaps() throws Exception {
		String code = UUID.randomUUID().toString();
		// line is sent as text and stored as a number, as the Integer 2 read back below shows.
		execute(AdminAction.create, "pair", request(null, "code", code, "line", "1", "label", "x"));
		execute(AdminAction.create, "pair", request(null, "code", code, "line", "2", "label", "x"));
		// A composite id is passed as a map of its parts.
		Map<String, Object> id = new HashMap<>();
		id.put("code", code);
		id.put("line", 2);
		Pair pair = execute(AdminAction.unique, "pair", request(id));
		assertEquals(Integer.valueOf(2), pair.line);

		AdminRequest request = filtered(WhereFilter.AND("code", ConditionType.EQUAL, code));
		request.setMapkey("line");
		Map<Object, Pair> byOne = execute(AdminAction.map, "pair", request);
		assertEquals(code, byOne.get(1).code);
		// A two-field key joins name:value parts with "~", giving "code:<code>~line:2".
		request.setMapkey("code, line");
		Map<Object, Pair> byTwo = execute(AdminAction.map, "pair", request);
		assertEquals(Integer.valueOf(2), byTwo.get("code:" + code + "~line:2").line);
		// Both rows share code, so keying by code alone collides.
		request.setMapkey("code");
		Exception e = assertThrows(RuntimeException.class, () -> execute(AdminAction.map, "pair", request));
		assertEquals("Duplicate key", cause(e));
		request.setMapkey(null);
		e = assertThrows(RuntimeException.class, () -> execute(AdminAction.map, "pair", request));
		assertEquals("mapkey is required", cause(e));

		Map<String, Object> key = new HashMap<>();
		key.put("code", code);
		// The embedded id is given as a nested map of its two parts.
		key.put("year", 2024);
		execute(AdminAction.create, "keyed", request(null, "id", key, "label", "k"));
		// Here the id is a real Keyed.Key, built from the same map through DataMapper.convert.
		Keyed keyed = execute(AdminAction.unique, "keyed", request(admin.getDataMapper().convert(key, Keyed.Key.class)));
		assertEquals("k", keyed.label);
		// A filter on "id.code" reaches into the embedded id.
		AdminRequest keyedRequest = filtered(WhereFilter.AND("id.code", ConditionType.EQUAL, code));
		assertEquals(1, ((List<?>) execute(AdminAction.list, "keyed", keyedRequest)).size());
		// Keying by the embedded id renders its parts like a composite key,
		// "code:<code>~year:2024".
		keyedRequest.setMapkey("id");
		Map<Object, Keyed> byId = execute(AdminAction.map, "keyed", keyedRequest);
		assertEquals("k", byId.get("code:" + code + "~year:2024").label);
	}

	/**
	 * Checks that lazy relations load only when named in loads, and that the map action leaves
	 * stored rows unchanged.
	 */
	@Test
	void lazyRelationsLoadWhenNamedAndMapChangesNothing() throws Exception {
		Team team = execute(AdminAction.create, "team", request(null, "name", "Blue"));
		Map<String, Object> teamId = new HashMap<>();
		teamId.put("id", team.id);
		// The team is referenced by a map holding only its id.
		Person person = execute(AdminAction.create, "person", request(null, "name", UUID.randomUUID().toString(), "team", teamId));

		AdminRequest request = request(person.id);
		// Naming team in loads fetches it, so the relation is filled and serializes with its name.
		request.setLoads(Arrays.asList("team"));
		Person loaded = execute(AdminAction.unique, "person", request);
		assertEquals("Blue", loaded.team.name);
		assertTrue(admin.getDataMapper().writeAsString(loaded, Format.JSON).contains("\"name\":\"Blue\""));

		AdminRequest teamRequest = request(team.id);
		// Without loads the team still serializes to JSON, and its own name appears.
		Team lazy = execute(AdminAction.unique, "team", teamRequest);
		assertTrue(admin.getDataMapper().writeAsString(lazy, Format.JSON).contains("Blue"));
		teamRequest.setLoads(Arrays.asList("persons"));
		assertEquals(person.id, ((Team) execute(AdminAction.unique, "team", teamRequest)).persons.get(0).id);

		// After a map read, the re-read person keeps its team and updatedOn, showing that map
		// writes nothing back.
		AdminRequest mapRequest = filtered(WhereFilter.AND("id", ConditionType.EQUAL, person.id));
		mapRequest.setMapkey("id");
		Map<Object, Person> map = execute(AdminAction.map, "person", mapRequest);
		assertTrue(admin.getDataMapper().writeAsString(map, Format.JSON).contains(person.id));
		Person after = execute(AdminAction.unique, "person", request);
		assertEquals(team.id, after.team.id);
		assertEquals(loaded.getUpdatedOn(), after.getUpdatedOn());
	}

	/**
	 * Checks that a deleted note is hidden from unique and list until soft-delete filtering is
	 * ignored.
	 */
	@Test
	void softDeletedRowsAreLeftOutUnlessIgnored() throws Exception {
		String text = UUID.randomUUID().toString();
		Note note = execute(AdminAction.create, "note", request(null, "text", text));
		// The note is hidden afterwards but, as the last assertion shows, still stored with its
		// deleted flag.
		execute(AdminAction.delete, "note", request(note.id));
		assertNull(execute(AdminAction.unique, "note", request(note.id)));
		AdminRequest request = filtered(WhereFilter.AND("text", ConditionType.EQUAL, text));
		assertTrue(((List<?>) execute(AdminAction.list, "note", request)).isEmpty());
		// The list that follows includes soft-deleted rows.
		EntitySoftDelete.setIgnore();
		List<Note> notes = execute(AdminAction.list, "note", request);
		assertEquals(EntitySoftDelete.FLAG_DELETE_YES, notes.get(0).getIsDeleted());
	}

	@Test
	void infoDescribesTheEntities() {
		// info(null, null) returns every entity, grouped under each manager's name.
		String manager = admin.getDefaultTrxManagerInfo().getName();
		List<AdminEntity> all = admin.info(null, null).get(manager);
		assertTrue(all.stream().anyMatch(entity -> "pair".equals(entity.getEntity())));
		// person's id is the single field "id", and its team field points at entity "team" as a
		// lazy object.
		AdminEntity person = admin.info(manager, "person").get(manager).get(0);
		assertEquals(Arrays.asList("id"), new ArrayList<>(person.getId().getFields()));
		AdminField team = person.getFields().stream().filter(field -> "team".equals(field.getName())).findFirst().get();
		assertEquals("team", team.getEntity());
		assertTrue(team.getLazyObject());
		AdminEntity keyed = admin.info(null, "keyed").get(manager).get(0);
		// The embedded id of keyed describes its two parts.
		assertEquals(2, keyed.getId().getEmbeddedId().getFields().size());
		EntityInfo keyedInfo = admin.getEntityInfo(admin.getDefaultTrxManagerInfo(), "keyed");
		// The embedded id's info reuses the same manager info object rather than a copy.
		assertSame(admin.getDefaultTrxManagerInfo(), keyedInfo.getIdInfo().getEmbeddedIdInfo().getTrxManagerInfo());
		// An unknown manager name fails directly with this message, so no cause is unwrapped.
		RuntimeException e = assertThrows(RuntimeException.class, () -> admin.info("nothing", null));
		assertEquals("manager is not found", e.getMessage());
	}

	@Test
	void gridsAreReadAndValidated() throws Exception {
		// The grid named "persons" comes from resources loaded at startup and must survive Java
		// serialization.
		Grid grid = admin.getGrid("persons");
		assertEquals(admin.getDefaultTrxManagerInfo().getName(), grid.getManager());
		assertEquals(IdType.standard, grid.getIdType());
		assertEquals(Arrays.asList("id"), new ArrayList<>(grid.getField().get(1).getEntity().getIdFields()));
		// writeObject throws NotSerializableException if anything in the grid cannot be
		// serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(grid);
		for (String location : Arrays.asList("unknown:entity is not found: nothing", "twice:Duplicate grid for name: same")) {
			// A fresh handler outside Spring gets only the transaction manager and the grid
			// location before initialize.
			AdminHandlerImpl other = new AdminHandlerImpl();
			other.setEntityTrxManager(entityTrxManager);
			other.setGridResourcesLocation("classpath:grid-" + location.split(":")[0] + "/*.json");
			Exception e = assertThrows(Exception.class, other::initialize);
			// The check is endsWith because the reported message may carry more text before the
			// expected part, and the full message is shown on failure.
			assertTrue(e.getMessage().endsWith(location.substring(location.indexOf(':') + 1)), e.getMessage());
		}
	}

}
