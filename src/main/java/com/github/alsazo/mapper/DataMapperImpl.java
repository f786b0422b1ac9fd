/*
 * Implements DataMapper over two Jackson mappers, one for JSON and one for XML, configured
 * identically at construction. Each read or write picks its mapper from the Format argument, and
 * anything other than XML, null included, means JSON. Overloads without a format default to JSON,
 * and those without prettyPrint write compact output. read, writeAsBytes and writeAsString wrap
 * IOException in RuntimeException, while the writeTo overloads let it propagate. convert and node
 * creation always use the JSON mapper, and setIntrospector alters both mappers for every later
 * call.
 */
package com.github.alsazo.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class DataMapperImpl implements DataMapper {
	
	private final ObjectMapper jsonMapper;
	private final XmlMapper xmlMapper;
	
	/**
	 * includeNull true writes null properties; false leaves them out of the output.
	 */
	public DataMapperImpl(boolean includeNull) {
		this.jsonMapper = configure(new ObjectMapper(), includeNull);
		this.xmlMapper = configure(new XmlMapper(), includeNull);
	}
	
	public DataMapperImpl() {
		this(false);
	}
	
	private static <M extends ObjectMapper> M configure(M mapper, boolean includeNull) {
		// JavaTimeModule adds java.time support. With timestamps disabled, a LocalDate is written
		// as text such as "1990-02-01" instead of the array [1990,2,1].
		mapper.registerModule(new JavaTimeModule());
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		// An object with no serializable properties becomes {} instead of raising an error.
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// Input properties with no matching Java property are skipped, so extra keys in a payload
		// do not fail the read.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.setSerializationInclusion(includeNull ? JsonInclude.Include.ALWAYS : JsonInclude.Include.NON_NULL);
		return mapper;
	}
	
	public void setIntrospector(AnnotationIntrospector introspector) {
		jsonMapper.setAnnotationIntrospector(introspector);
		// The XML mapper pairs the given introspector with the XML one so XML-specific annotations
		// still apply. The given one is primary and wins where both answer.
		xmlMapper.setAnnotationIntrospector(AnnotationIntrospector.pair(introspector, new JacksonXmlAnnotationIntrospector()));
	}
	
	private ObjectMapper of(Format format) {
		// Calling equals on the constant keeps a null format from throwing; null falls through to
		// JSON.
		return Format.XML.equals(format) ? xmlMapper : jsonMapper;
	}
	
	private ObjectWriter writer(Format format, boolean prettyPrint) {
		ObjectMapper mapper = of(format);
		return prettyPrint ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
	}
	
	/* Read */
	
	@Override
	public <T> T read(byte[] content, Class<T> valueType, Format format) {
		try {
			return of(format).readValue(content, valueType);
		} catch (IOException e) {
			// Parse and mapping errors are IOExceptions, rethrown unchecked with the original as
			// the cause. The other read overloads do the same.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(byte[] content, Class<T> valueType) {
		return read(content, valueType, Format.JSON);
	}
	
	@Override
	public <T> T read(String content, Class<T> valueType, Format format) {
		try {
			return of(format).readValue(content, valueType);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(String content, Class<T> valueType) {
		return read(content, valueType, Format.JSON);
	}
	
	@Override
	public <T> T read(InputStream content, Class<T> valueType, Format format) {
		try {
			return of(format).readValue(content, valueType);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(InputStream content, Class<T> valueType) {
		return read(content, valueType, Format.JSON);
	}
	
	/* Read with Generic Type */
	
	@Override
	public <T> T read(byte[] content, TypeReference<T> valueTypeRef, Format format) {
		try {
			return of(format).readValue(content, valueTypeRef);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(byte[] content, TypeReference<T> valueTypeRef) {
		return read(content, valueTypeRef, Format.JSON);
	}
	
	@Override
	public <T> T read(String content, TypeReference<T> valueTypeRef, Format format) {
		try {
			return of(format).readValue(content, valueTypeRef);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(String content, TypeReference<T> valueTypeRef) {
		return read(content, valueTypeRef, Format.JSON);
	}
	
	@Override
	public <T> T read(InputStream content, TypeReference<T> valueTypeRef, Format format) {
		try {
			return of(format).readValue(content, valueTypeRef);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public <T> T read(InputStream content, TypeReference<T> valueTypeRef) {
		return read(content, valueTypeRef, Format.JSON);
	}
	
	/* Write */
	
	@Override
	public byte[] writeAsBytes(Object object, Format format, boolean prettyPrint) {
		try {
			return writer(format, prettyPrint).writeValueAsBytes(object);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public byte[] writeAsBytes(Object object, Format format) {
		return writeAsBytes(object, format, false);
	}
	
	@Override
	public String writeAsString(Object object, Format format, boolean prettyPrint) {
		try {
			return writer(format, prettyPrint).writeValueAsString(object);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String writeAsString(Object object, Format format) {
		return writeAsString(object, format, false);
	}
	
	@Override
	public void writeTo(File file, Object object, Format format, boolean prettyPrint) throws IOException {
		writer(format, prettyPrint).writeValue(file, object);
	}
	
	@Override
	public void writeTo(File file, Object object, Format format) throws IOException {
		writeTo(file, object, format, false);
	}
	
	@Override
	public void writeTo(OutputStream outputStream, Object object, Format format, boolean prettyPrint) throws IOException {
		// Under Jackson's default settings the target stream is closed once writing ends, so
		// nothing can be appended afterwards. The Writer overload behaves the same way.
		writer(format, prettyPrint).writeValue(outputStream, object);
	}
	
	@Override
	public void writeTo(OutputStream outputStream, Object object, Format format) throws IOException {
		writeTo(outputStream, object, format, false);
	}
	
	@Override
	public void writeTo(Writer writer, Object object, Format format, boolean prettyPrint) throws IOException {
		writer(format, prettyPrint).writeValue(writer, object);
	}
	
	@Override
	public void writeTo(Writer writer, Object object, Format format) throws IOException {
		writeTo(writer, object, format, false);
	}
	
	@Override
	public void writeTo(DataOutput dataOutput, Object object, Format format, boolean prettyPrint) throws IOException {
		writer(format, prettyPrint).writeValue(dataOutput, object);
	}
	
	@Override
	public void writeTo(DataOutput dataOutput, Object object, Format format) throws IOException {
		writeTo(dataOutput, object, format, false);
	}
	
	/* Converter */
	
	@Override
	public <T> T convert(Object object, Class<T> valueType) {
		// Runs through the JSON mapper, so its null-inclusion and unknown-property rules apply.
		// For example, a map {code=..., year=2024} becomes a key object whose extra map entries
		// are ignored.
		return jsonMapper.convertValue(object, valueType);
	}
	
	@Override
	public <T> T convert(Object object, TypeReference<T> valueTypeRef) {
		return jsonMapper.convertValue(object, valueTypeRef);
	}
	
	/* Extend JSON Node */
	
	@Override
	public ObjectNode createObjectNode() {
		// Nodes come from the JSON mapper's node factory, matching what the JSON reads produce.
		return jsonMapper.createObjectNode();
	}
	
	@Override
	public ArrayNode createArrayNode() {
		return jsonMapper.createArrayNode();
	}
	
	/* Get Mapper */
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T mapper(Format format) {
		// The caller chooses T, so assigning the result to anything other than an ObjectMapper
		// type fails with ClassCastException at the call site.
		return (T) of(format);
	}
	
}
