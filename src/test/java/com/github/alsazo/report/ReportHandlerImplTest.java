/*
 * Compiles a small JRXML report in memory, serializes it, and runs ReportHandlerImpl for every
 * ReportType with both a map row and a bean row. Types with a known binary header are checked by
 * their leading bytes, and the other types by whether the row value appears in the output. A last
 * run with no rows checks that CSV output then holds only the title.
 */
package com.github.alsazo.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;

import org.junit.jupiter.api.Test;

class ReportHandlerImplTest {

	/**
	 * A title band prints the title parameter and a detail band prints the name field. The text
	 * export properties set the character grid, and the json.path property names the value for
	 * JSON export.
	 */
	private static final String JRXML = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r\""
		+ " pageWidth=\"300\" pageHeight=\"200\" columnWidth=\"300\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
		+ "<property name=\"net.sf.jasperreports.export.text.character.width\" value=\"6\"/>"
		+ "<property name=\"net.sf.jasperreports.export.text.character.height\" value=\"20\"/>"
		+ "<parameter name=\"title\" class=\"java.lang.String\"/><field name=\"name\" class=\"java.lang.String\"/>"
		+ "<title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
		+ "<textFieldExpression><![CDATA[$P{title}]]></textFieldExpression></textField></band></title>"
		+ "<detail><band height=\"20\"><textField isBlankWhenNull=\"true\"><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\">"
		+ "<property name=\"net.sf.jasperreports.export.json.path\" value=\"name\"/></reportElement>"
		+ "<textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField></band></detail></jasperReport>";

	/**
	 * A bean row exposes name only through its getter, so this checks that bean rows are read by
	 * property.
	 */
	public static class Row {
		public String getName() {
			return "Bean-Alpha";
		}
	}

	@Test
	void everyTypeFromMapAndBeanRowsAndNoData() throws Exception {
		ByteArrayOutputStream compiled = new ByteArrayOutputStream();
		// Compiled once; each call below gets a new stream over these bytes, because reading
		// consumes a stream.
		JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(JRXML.getBytes(StandardCharsets.UTF_8))), compiled);
		ReportHandler handler = new ReportHandlerImpl();
		for (ReportType type : ReportType.values()) {
			// The expected start of the output for binary types; XLSX, DOCX and PPTX all start
			// with "PK". A null head means the output is checked by its content instead.
			String head = switch (type) {
				case PDF -> "%PDF";
				case XLS -> "\u00d0\u00cf\u0011\u00e0";
				case XLSX, DOCX, PPTX -> "PK";
				case RTF -> "{\\rtf";
				default -> null;
			};
			for (Object row : List.of(Map.of("name", "Map-Alpha"), new Row())) {
				byte[] bytes = handler.createReport(new ByteArrayInputStream(compiled.toByteArray()), type,
					new HashMap<>(Map.of("title", "Sales")), List.of(row));
				// ISO-8859-1 maps each byte to one char, so the binary headers compare byte for
				// byte.
				String text = new String(bytes, StandardCharsets.ISO_8859_1);
				assertTrue(head != null ? text.startsWith(head) : text.contains(row instanceof Map ? "Map-Alpha" : "Bean-Alpha"), type + ": " + text);
			}
		}
		// With no rows the detail band prints nothing, so the CSV trims down to the title alone.
		byte[] empty = handler.createReport(new ByteArrayInputStream(compiled.toByteArray()), ReportType.CSV, new HashMap<>(Map.of("title", "Sales")), List.of());
		assertEquals("Sales", new String(empty, StandardCharsets.UTF_8).trim());
	}

}
