/*
 * Executes a request once, in the constructor, and keeps a snapshot of the status code, the
 * response headers and the whole body read into memory. Gzip-encoded bodies are decompressed
 * first, and the connection is released whether reading succeeds or fails, so the getters never
 * touch the network.
 */
package com.github.alsazo.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.io.IOUtils;

public class RestResponse {

	private final int status;
	private final byte[] body;
	/**
	 * Header names keep the server's case and lookups are case-sensitive; a repeated header keeps
	 * only its last value.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	
	private RestResponse(RestClient client, HttpMethod method) throws Exception {
		try {
			status = client.executeMethod(method);
			headers.clear();
			Header[] responseHeaders = method.getResponseHeaders();
			if (responseHeaders != null) {
				for (Header responseHeader : responseHeaders) {
					headers.put(responseHeader.getName() + "", responseHeader.getValue() + "");
				}
			}
			Header contentEncodingHeader = method.getResponseHeader("Content-Encoding");
			String contentEncoding = contentEncodingHeader != null ? contentEncodingHeader.getValue() : null;
			// Any Content-Encoding containing "gzip" in any case, such as "x-gzip", takes the
			// decompressing path.
			boolean isGzip = contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1;
			if (isGzip) {
				GZIPInputStream gzipIn = new GZIPInputStream(method.getResponseBodyAsStream());
	            byte[] buffer = new byte[1024];
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            int len;
	            while ((len = gzipIn.read(buffer)) > 0) {
	            	out.write(buffer, 0, len);
	            }
	            gzipIn.close();
	            out.flush();
	            body = out.toByteArray();
	            out.close();
			} else {
				InputStream stream = method.getResponseBodyAsStream();
				if (stream != null) {
					body = IOUtils.toByteArray(stream);
				} else {
					// A response without a body stream yields an empty array, so body is never
					// null.
					body = new byte[] {};
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Releasing here returns the connection to the manager even when execution or reading
			// throws.
			method.releaseConnection();
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(headers);
	}
	
	public Set<String> getHeaderNames() {
		return headers.keySet();
	}
	
	public String getHeader(String name, String defaultValue) {
		String value = headers.get(name);
		return (value != null ? value : defaultValue);
	}
	
	public String getHeader(String name) {
		return getHeader(name, null);
	}
	
	public byte[] getBodyAsBytes() {
		return body;
	}
	
	public String getBodyAsString(String encoding) throws IOException {
		return (body != null ? IOUtils.toString(body, encoding) : null);
	}
	
	public String getBodyAsString() throws IOException {
		// Defaults to UTF-8 regardless of any charset the Content-Type header names.
		return getBodyAsString(StandardCharsets.UTF_8.name());
	}
	
	public InputStream getBodyAsStream() {
		return new ByteArrayInputStream(body);
	}
	
	public static RestResponse of(RestClient client, HttpMethod method) throws Exception {
		return new RestResponse(client, method);
	}
	
}
