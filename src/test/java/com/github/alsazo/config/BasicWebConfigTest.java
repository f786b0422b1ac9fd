/*
 * Starts an MVC slice on a BasicWebConfig subclass that fills its hooks: content negotiation by a
 * "format" query parameter and by the Accept header with path extensions off, a DataMapper, a
 * static resource mapping, and an interceptor that marks each response. An MDCFilter, registered
 * through BeanUtil, puts a generated trace id into the MDC under "tid" for the request, and the
 * controller copies it into its reply. The tests check JSON and XML output, the interceptor
 * header, the resource file, and that the filter refuses to run before initialize.
 */
package com.github.alsazo.config;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.github.alsazo.filter.MDCFilter;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.util.BeanUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;

@WebMvcTest
@ContextConfiguration(classes = BasicWebConfigTest.Web.class)
class BasicWebConfigTest {

	/**
	 * Public fields are what get written out; a null field such as note is expected to be left out
	 * of both JSON and XML.
	 */
	public static class Item {
		public String trace;
		public String note;
	}

	@RestController
	static class Api {
		@GetMapping("/item")
		Item item() {
			Item item = new Item();
			// The value is readable here only while the request is inside the MDCFilter.
			item.trace = MDC.get("tid");
			return item;
		}
	}

	@Configuration
	static class Web extends BasicWebConfig {
		/**
		 * Names the query parameter that picks the format, so "?format=xml" selects XML in the
		 * second test.
		 */
		protected String parameterName() {
			return "format";
		}

		protected boolean enableExtension() {
			return false;
		}

		protected boolean enableAcceptHeader() {
			return true;
		}

		protected DataMapper dataMapper() {
			return new DataMapperImpl();
		}

		protected Map<String, String> resourceHandlers() {
			return Map.of("/files/**", "classpath:/web/");
		}

		protected HandlerInterceptor[] handlerInterceptors() {
			return new HandlerInterceptor[] { new HandlerInterceptor() {
				// Returning true lets the request go on to the controller after the header is set.
				public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
					response.setHeader("X-Seen", "yes");
					return true;
				}
			} };
		}

		@Bean
		Api api() {
			return new Api();
		}

		@Bean
		FilterRegistrationBean<MDCFilter> mdcFilter(Environment environment) throws Exception {
			MDCFilter filter = new MDCFilter();
			filter.setTraceId("tid");
			// A fixed generator makes the trace id predictable as "T-1" in the assertions.
			filter.setGenerator(() -> "T-1");
			// The filter is registered only after initialize(); the last test shows that an
			// uninitialised filter throws.
			return BeanUtil.createFilterBean(environment, filter.initialize(), 1, "/*");
		}
	}

	@Autowired
	MockMvc mvc;

	@Test
	void answersJsonByDefaultWithTraceIdAndInterceptor() throws Exception {
		// The strict JSON match allows no field beyond trace. The null MDC value afterwards shows
		// the filter clears "tid" once the request ends.
		mvc.perform(get("/item"))
			.andExpect(header().string("X-Seen", "yes"))
			.andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
			.andExpect(content().json("{\"trace\":\"T-1\"}", true));
		assertNull(MDC.get("tid"));
	}

	@Test
	void answersXmlByAcceptHeaderAndByParameter() throws Exception {
		// The XML root is named after the class, and note is absent because it is null.
		String xml = "<Item><trace>T-1</trace></Item>";
		mvc.perform(get("/item").accept(MediaType.APPLICATION_XML)).andExpect(content().string(xml));
		mvc.perform(get("/item?format=xml")).andExpect(content().string(xml));
	}

	@Test
	void servesResourceHandlerFile() throws Exception {
		mvc.perform(get("/files/hello.txt")).andExpect(content().string("hello"));
	}

	@Test
	void filterFailsBeforeInitialize() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new MDCFilter()
				.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain()));
		assertTrue(e.getMessage().contains("not initialized"));
	}

}
