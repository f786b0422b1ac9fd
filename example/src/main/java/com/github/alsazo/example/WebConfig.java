/*
 * Customizes BasicWebConfig for the example. The response format is chosen from the format request
 * parameter or the Accept header rather than from a path extension. Bodies are written with the
 * shared DataMapperImpl, and no resource handler map is supplied. Before each handler runs, an
 * interceptor stores the auditor and the audit entity interceptor in the thread's RequestContext;
 * AuditHandlerImpl.saveAudit later reads the auditor from there.
 */
package com.github.alsazo.example;

import com.github.alsazo.audit.AuditEntityInterceptor;
import com.github.alsazo.audit.AuditInfo;
import com.github.alsazo.config.BasicWebConfig;
import com.github.alsazo.context.RequestContext;
import com.github.alsazo.entity.EntityIntegrator;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;

@Configuration
public class WebConfig extends BasicWebConfig {
	
	private final DataMapperImpl dataMapper;
	private final AuditEntityInterceptor auditEntityInterceptor;
	
	public WebConfig(DataMapperImpl dataMapper, AuditEntityInterceptor auditEntityInterceptor) {
		this.dataMapper = dataMapper;
		this.auditEntityInterceptor = auditEntityInterceptor;
	}
	
	@Override
	protected String parameterName() {
		return "format";
	}
	
	@Override
	protected boolean enableExtension() {
		return false;
	}
	
	@Override
	protected boolean enableAcceptHeader() {
		return true;
	}
	
	@Override
	protected DataMapper dataMapper() {
		return dataMapper;
	}
	
	// The auditor of each request comes from its X-User header
	@Override
	protected HandlerInterceptor[] handlerInterceptors() {
		return new HandlerInterceptor[] { new HandlerInterceptor() {
			@Override
			public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
				AuditInfo auditInfo = new AuditInfo();
				// A request without an X-User header gives a null auditor, which saveAudit stores
				// as an empty string.
				auditInfo.setAuditor(request.getHeader("X-User"));
				RequestContext context = RequestContext.currentContext();
				context.setAttribute(AuditInfo.CONTEXT_ATTRIBUTE, auditInfo);
				// Both attributes are set again on each request because the RequestContext belongs
				// to the thread, not to the request. A reused thread would otherwise still carry
				// the previous request's values.
				context.setAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, Collections.singletonList(auditEntityInterceptor));
				// Returning true lets every request go on to its controller.
				return true;
			}
		} };
	}
	
	@Override
	protected Map<String, String> resourceHandlers() {
		return null;
	}
	
}
