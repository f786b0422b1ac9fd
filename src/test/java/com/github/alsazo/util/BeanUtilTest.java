/*
 * Tests BeanUtil's named singleton registry and the two ways it extracts Hibernate properties:
 * from a Spring Environment under a prefix, and from a plain map.
 */
package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class BeanUtilTest {

	@Test
	void singletonIsMadeOnceAndNullIsRefused() {
		// A random name keeps this entry apart from any other singleton made in the same JVM.
		String name = "BeanUtilTest-" + UUID.randomUUID();
		// Looking up a name without a supplier returns null until a bean has been made under that
		// name.
		assertNull(BeanUtil.singleton(name));
		Object bean = BeanUtil.singleton(name, Object::new);
		// The second supplier is not used; the first bean is returned again.
		assertSame(bean, BeanUtil.singleton(name, Object::new));
		assertSame(bean, BeanUtil.singleton(name));
		// A supplier that returns null is refused with an exception whose cause names the bean,
		// and nothing is stored, so the later lookup is still null.
		RuntimeException e = assertThrows(RuntimeException.class, () -> BeanUtil.singleton(name + "-null", () -> null));
		assertEquals("Bean is null for name: " + name + "-null", e.getCause().getMessage());
		assertNull(BeanUtil.singleton(name + "-null"));
	}

	@Test
	void hibernatePropertiesFromEnvironmentAndMap() {
		MockEnvironment environment = new MockEnvironment()
			.withProperty("app.jpa.hibernate.dialect", "org.hibernate.dialect.H2Dialect")
			.withProperty("app.jpa.hibernate.show_sql", "true")
			.withProperty("app.jpa.other", "x")
			.withProperty("hibernate.format_sql", "true");
		// Only keys under "app.jpa.hibernate." are kept, and "app.jpa." is stripped from them.
		// "app.jpa.other" and the top-level "hibernate.format_sql" are ignored.
		assertEquals(Map.of("hibernate.dialect", "org.hibernate.dialect.H2Dialect", "hibernate.show_sql", "true"),
			BeanUtil.getHibernateProperties(environment, "app.jpa"));
		// From a map, only recognised Hibernate settings are kept: the unknown hibernate.* key and
		// the non-Hibernate key are dropped.
		assertEquals(Map.of("hibernate.format_sql", "true"),
			BeanUtil.getHibernateProperties(Map.of("hibernate.format_sql", "true", "hibernate.no_such_setting", "x", "spring.x", "y")));
	}

}
