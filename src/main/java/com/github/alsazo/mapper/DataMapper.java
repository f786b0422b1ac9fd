/*
 * Declares a single entry point for turning content into Java objects and back, in JSON or XML,
 * with Jackson types in its signatures. Each read and write overload names its source or sink and
 * may take a Format. convert maps an object onto another type, createObjectNode and
 * createArrayNode build JSON trees, and mapper exposes the underlying mapper for a given Format.
 */
package com.github.alsazo.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public interface DataMapper {
    
    /**
     * Chooses the serialization format for read, write and mapper calls.
     */
    public static enum Format {
        JSON, XML
    }
    
    /* Read */
    
    public <T> T read(byte[] content, Class<T> valueType, Format format);
    
    public <T> T read(byte[] content, Class<T> valueType);
    
    public <T> T read(String content, Class<T> valueType, Format format);
    
    public <T> T read(String content, Class<T> valueType);
    
    public <T> T read(InputStream content, Class<T> valueType, Format format);
    
    public <T> T read(InputStream content, Class<T> valueType);
    
    /* Read with Generic Type */
    
    public <T> T read(byte[] content, TypeReference<T> valueTypeRef, Format format);
    
    /**
     * The TypeReference overloads keep generic type arguments. For example, new
     * TypeReference<List<Grid>>() {} yields a list of Grid objects rather than a raw List.
     */
    public <T> T read(byte[] content, TypeReference<T> valueTypeRef);
    
    public <T> T read(String content, TypeReference<T> valueTypeRef, Format format);
    
    public <T> T read(String content, TypeReference<T> valueTypeRef);
    
    public <T> T read(InputStream content, TypeReference<T> valueTypeRef, Format format);
    
    public <T> T read(InputStream content, TypeReference<T> valueTypeRef);
    
    /* Write */
    
    public byte[] writeAsBytes(Object object, Format format, boolean prettyPrint);
    
    /**
     * prettyPrint asks for indented output; the overloads without it leave that choice to the
     * implementation.
     */
    public byte[] writeAsBytes(Object object, Format format);
    
    public String writeAsString(Object object, Format format, boolean prettyPrint);
    
    public String writeAsString(Object object, Format format);
    
    public void writeTo(File file, Object object, Format format, boolean prettyPrint) throws IOException;
    
    /**
     * The sink variants write straight to a file, stream, writer or DataOutput, and only these
     * declare IOException; the byte and string forms do not.
     */
    public void writeTo(File file, Object object, Format format) throws IOException;
    
    public void writeTo(OutputStream outputStream, Object object, Format format, boolean prettyPrint) throws IOException;
    
    public void writeTo(OutputStream outputStream, Object object, Format format) throws IOException;
    
    public void writeTo(Writer writer, Object object, Format format, boolean prettyPrint) throws IOException;
    
    public void writeTo(Writer writer, Object object, Format format) throws IOException;
    
    public void writeTo(DataOutput dataOutput, Object object, Format format, boolean prettyPrint) throws IOException;
    
    public void writeTo(DataOutput dataOutput, Object object, Format format) throws IOException;
    
    /* Converter */
    
    public <T> T convert(Object object, Class<T> valueType);
    
    /**
     * Converts between in-memory representations without producing text, for example a Map into a
     * bean.
     */
    public <T> T convert(Object object, TypeReference<T> valueTypeRef);
    
    /* Extend JSON Node */
    
    public ObjectNode createObjectNode();
    
    /**
     * Node factories for building JSON trees by hand.
     */
    public ArrayNode createArrayNode();
    
    /* Get Mapper */
    
    public <T> T mapper(Format format);
    
}
