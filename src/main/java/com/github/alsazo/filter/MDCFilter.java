/*
 * Servlet filter that puts a generated trace value into the logging MDC for the duration of each
 * request. initialize() must run after the setters and before the first request; it fills in
 * defaults for the MDC key and the generator and sets the flag that doFilterInternal checks. If it
 * has not run, every request fails with a RuntimeException before reaching the chain.
 */
package com.github.alsazo.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

public class MDCFilter extends OncePerRequestFilter {

	private boolean initialized = false;
	
	private String traceId;
	private Generator generator;
	
	public String getTraceId() {
		return traceId;
	}
	
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	
	public Generator getGenerator() {
		return generator;
	}

	public void setGenerator(Generator generator) {
		this.generator = generator;
	}

	public MDCFilter initialize() throws Exception {
		// A null or blank key falls back to "traceId"; for example, "  " trims to empty and
		// becomes "traceId".
		traceId = traceId != null ? traceId.trim() : "";
		if (traceId.isEmpty()) {
			traceId = "traceId";
		}
		if (generator == null) {
			generator = new Generator() {
				@Override
				public String generateTraceId() {
					return RandomStringUtils.randomAlphanumeric(6);
				}
			};
		}
		initialized = true;
		return this;
	}
	
	@Override
	public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		initialized();
		try {
			MDC.put(traceId, generator.generateTraceId());
			filterChain.doFilter(request, response);
		} finally {
			// Removes every MDC entry on this thread, not only the trace key, so a pooled thread
			// starts its next request with an empty MDC.
			MDC.clear();
		}
	}
	
	private void initialized() {
		if (!initialized) {
			throw new RuntimeException(MDCFilter.class.getName() + " not initialized; call initialize() before using it");
		}
	}
	
	public static interface Generator {
		public String generateTraceId();
	}
	
}
