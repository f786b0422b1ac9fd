/*
 * Runs inside the sample Spring Boot application. It creates a team and three persons through
 * AdminHandlerImpl, then builds PageQuery instances over HQL to check filtering through a join,
 * loaded associations, default order, paging with counts, grouping with a custom row mapping, and
 * rejection of a bad order field. A random tag in every name keeps rows from other tests out of
 * the results.
 */
package com.github.alsazo.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.alsazo.admin.AdminAction;
import com.github.alsazo.admin.AdminHandlerImpl;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.sample.Person;
import com.github.alsazo.sample.SampleApplication;
import com.github.alsazo.sample.Team;
import com.github.alsazo.type.ConditionType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = SampleApplication.class)
class PageQueryTest {

	@Autowired
	AdminHandlerImpl admin;

	/**
	 * The values are read as name/value pairs, so an odd count fails on the last name. Returns
	 * whatever the create action produced, here the saved entity.
	 */
	private Object create(String entity, Object... values) throws Exception {
		AdminRequest request = new AdminRequest();
		Map<String, Object> value = new HashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			value.put((String) values[i], values[i + 1]);
		}
		request.setValue(value);
		return admin.execute(AdminAction.create, admin.getEntityInfo(admin.getDefaultTrxManagerInfo(), entity), request);
	}

	@Test
	void pagesFiltersGroupsAndOrders() throws Exception {
		String tag = UUID.randomUUID().toString();
		Map<String, Object> team = new HashMap<>();
		// The persons link to the team through a map holding only its id.
		team.put("id", ((Team) create("team", "name", tag)).id);
		create("person", "name", tag + "-1", "age", 1, "team", team);
		create("person", "name", tag + "-2", "age", 2, "team", team);
		// This person has no team, so the inner join in the first query leaves it out.
		create("person", "name", tag + "-3", "age", 2);
		TrxManagerInfo info = admin.getDefaultTrxManagerInfo();

		AdminRequest request = new AdminRequest();
		request.setType(Person.class);
		request.setFilter(Arrays.asList(WhereFilter.AND("team.name", ConditionType.EQUAL, tag)));
		request.setLoads(Arrays.asList("team"));
		// Page 1 with size 1 and count on: records gets the total of 2 matches while data holds
		// one row. The "-age" default order puts the age-2 person first.
		Page<?> page = Page.of(1, 1);
		page.setCount(true);
		request.setPage(page);
		Page<Person> persons = new PageQuery<Person>(info, request, "p")
				.setQuery("from Person p join p.team t where 1=1")
				.addFieldReplace("team", Team.class, "t")
				.setDefaultOrder("-age")
				.execute();
		assertEquals(Long.valueOf(2), persons.getRecords());
		assertEquals(tag + "-2", persons.getData().get(0).name);
		assertEquals(tag, persons.getData().get(0).team.name);

		request = new AdminRequest();
		request.setType(Person.class);
		request.setFilter(Arrays.asList(WhereFilter.AND("name", ConditionType.LIKE, tag + "%")));
		page = Page.of(1, 1);
		// With all set, every group comes back despite size 1 and the index stays null: age 1 has
		// one person and age 2 has two, giving "1:1" and "2:2".
		page.setAll(true);
		request.setPage(page);
		Page<String> ages = byAge(info, request).execute();
		assertEquals(Arrays.asList("1:1", "2:2"), ages.getData());
		assertNull(ages.getIndex());

		page = Page.of(1, 1);
		page.setCount(true);
		request.setPage(page);
		// Without all, records counts the groups, which is 2, and data holds only the first group.
		ages = byAge(info, request).execute();
		assertEquals(Long.valueOf(2), ages.getRecords());
		assertEquals(Arrays.asList("1:1"), ages.getData());

		// The default "-age" shows the accepted form, a field name with an optional minus sign;
		// "age desc" is rejected by name.
		request.setOrder(Arrays.asList("age desc"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, byAge(info, request)::execute);
		assertEquals("Invalid field: age desc", e.getMessage());
	}

	/**
	 * Groups persons by age and selects age and count, and populateSelect turns each row array
	 * into "age:count".
	 */
	private static PageQuery<String> byAge(TrxManagerInfo info, AdminRequest request) {
		return new PageQuery<String>(info, request, "p")
				.setQuery("from Person p where 1=1")
				.addSelect("p.age", "count(p)")
				.setGroup("age")
				.setDefaultOrder("age")
				.setPopulateSelect((item, loads) -> item[0] + ":" + item[1]);
	}

}
