/*
 * Maps each supported output format to a JasperReports exporter class, an exporter-output class
 * and a MIME content type, all named as strings. getReportBytes loads both classes by reflection
 * on every call, feeds the filled print into a fresh exporter and collects the result in memory,
 * while getContentType gives the matching MIME type, for example for an HTTP response header.
 */
package com.github.alsazo.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;

public enum ReportType {

	// Tipe4 keluaran report
	PDF(
		"net.sf.jasperreports.engine.export.JRPdfExporter",
		"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
		"application/pdf"
	),
	XLS(
		"net.sf.jasperreports.engine.export.JRXlsExporter",
		"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
		"application/vnd.ms-excel"
	),
	XLSX(
		"net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter",
		"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
	),
	RTF(
		"net.sf.jasperreports.engine.export.JRRtfExporter",
		"net.sf.jasperreports.export.SimpleWriterExporterOutput",
		"application/rtf"
	),
	DOCX(
		"net.sf.jasperreports.engine.export.ooxml.JRDocxExporter",
		"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
	),
	PPTX(
		"net.sf.jasperreports.engine.export.ooxml.JRPptxExporter",
		"net.sf.jasperreports.export.SimpleOutputStreamExporterOutput",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation"
	),
	CSV(
		"net.sf.jasperreports.engine.export.JRCsvExporter",
		"net.sf.jasperreports.export.SimpleWriterExporterOutput",
		"text/csv"
	),	
	TXT(
		"net.sf.jasperreports.engine.export.JRTextExporter",
		"net.sf.jasperreports.export.SimpleWriterExporterOutput",
		"text/plain"
	),
	XML(
		"net.sf.jasperreports.engine.export.JRXmlExporter",
		"net.sf.jasperreports.export.SimpleXmlExporterOutput",
		"text/xml"
	),
	JSON(
		"net.sf.jasperreports.engine.export.JsonMetadataExporter",
		"net.sf.jasperreports.export.SimpleJsonExporterOutput",
		"application/json"
	),
	SWF(
		"net.sf.jasperreports.engine.export.JRXml4SwfExporter",
		"net.sf.jasperreports.export.SimpleXmlExporterOutput",
		"application/x-shockwave-flash"
	),
	HTML(
		"net.sf.jasperreports.engine.export.HtmlExporter",
		"net.sf.jasperreports.export.SimpleHtmlExporterOutput",
		"text/html"
	);
	
	/**
	 * Fully qualified names resolved with Class.forName at export time, so a missing class only
	 * fails when that format is requested.
	 */
	private final String exporterClassName;
	private final String outputClassName;
	/**
	 * MIME type returned unchanged by getContentType; export never reads it.
	 */
	private final String contentType;
	
	ReportType(String exporterClassName, String outputClassName, String contentType) {
		this.exporterClassName = exporterClassName;
		this.outputClassName = outputClassName;
		this.contentType = contentType;
	}

	/**
	 * A new exporter per call keeps the shared enum constants free of per-export state, so
	 * concurrent exports of the same format do not share an exporter.
	 */
	public byte[] getReportBytes(JasperPrint jasperPrint) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JRAbstractExporter exporter = (JRAbstractExporter)Class.forName(exporterClassName).newInstance();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// Every listed output class is built through its OutputStream constructor, so writer-based
		// outputs such as the CSV and TXT ones also write into baos; a class without that
		// constructor raises NoSuchMethodException.
		Object output = Class.forName(outputClassName)
						.getConstructor(OutputStream.class)
						.newInstance(baos);
		if (output instanceof OutputStreamExporterOutput) {
			exporter.setExporterOutput((OutputStreamExporterOutput)output);
		} else if (output instanceof ExporterOutput) { 
			exporter.setExporterOutput((ExporterOutput)output);
		}
		exporter.exportReport();
		// The bytes are copied out before closing; closing a ByteArrayOutputStream has no effect
		// on its contents.
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}

	public String getContentType() {
		return contentType;
	}
	
}
