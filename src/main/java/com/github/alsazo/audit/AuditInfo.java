/*
 * Holds the auditor of the current request; the RequestContext stores it under CONTEXT_ATTRIBUTE,
 * a key built from the class name.
 */
package com.github.alsazo.audit;

import java.io.Serializable;

public class AuditInfo implements Serializable {

	private static final long serialVersionUID = 7796148650203313526L;
	
	public static final String CONTEXT_ATTRIBUTE = AuditInfo.class.getName() + "_CONTEXT";
	
	private String auditor;
	
	public void setAuditor(final String auditor) {
		this.auditor = auditor;
	}
	
	public String getAuditor() {
		return auditor;
	}
	
}
