/*
 * Contract for saving an audit record per action and object, parsing an AuditRequest from bytes,
 * and paging stored records as JSON.
 */
package com.github.alsazo.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.object.Page;

public interface AuditHandler {
	
	void saveAudit(String action, Object object);
	
	AuditRequest getAuditRequest(byte[] bytes) throws Exception;
	
	Page<JsonNode> getAuditList(TrxManagerInfo info, AuditRequest request);
	
}
