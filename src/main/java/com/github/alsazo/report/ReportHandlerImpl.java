/*
 * Fills a compiled JasperReports template with parameters and rows, then exports it through the
 * chosen ReportType into a byte array.
 */
package com.github.alsazo.report;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

public class ReportHandlerImpl implements ReportHandler {

	@SuppressWarnings("unchecked")
	@Override
	public byte[] createReport(
		InputStream template, 
		ReportType reportType, 
		Map<String, Object> parameters, 
		Collection<?> data
	) throws Exception {
		
		// JRLoader deserializes the template stream, so it must hold a compiled report object, not
		// report XML source.
		JasperReport jasperReport = (JasperReport)JRLoader.loadObject(template);
		JRDataSource dataSource = null;
		// The type of the first element decides between map rows and bean rows
		if (data != null && data.size() > 0) {
			Object dt = data.iterator().next();
			if (dt instanceof Map) {
				// For example, a list of HashMaps gives fields read by map key, while a list of
				// plain objects gives fields read as bean properties.
				dataSource = new JRMapCollectionDataSource((Collection<Map<String, ?>>)data);
			} else {
				dataSource = new JRBeanCollectionDataSource(data);
			}
		} else {
			// With null or empty data the no-argument JREmptyDataSource supplies a single empty
			// record, so the template is still filled once with parameters only.
			dataSource = new JREmptyDataSource();
		}
		JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, dataSource);
		return reportType.getReportBytes(jasperPrint);
	}

}
