/*
 * Contract for turning a report template, output type, parameters and row data into report bytes.
 */
package com.github.alsazo.report;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

public interface ReportHandler {

	public byte[] createReport(
		InputStream template, 
		ReportType reportType, 
		Map<String, Object> parameters, 
		Collection<?> data
	) throws Exception;
	
}
