/*
 * Extends the Commons HttpClient client with factory methods that set timeouts, an execute method
 * that returns a fully read RestResponse, and a close that shuts down the connection manager. The
 * factories build on a MultiThreadedHttpConnectionManager unless one is passed, and close belongs
 * after the last request so pooled connections are released.
 */
package com.github.alsazo.rest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;

public class RestClient extends HttpClient {
	
	public RestClient() {
		super();
	}
	
	public RestClient(HttpClientParams params, HttpConnectionManager httpConnectionManager) {
		super(params, httpConnectionManager);
	}
	
	public RestClient(HttpClientParams params) {
		super(params);
	}

	public RestClient(HttpConnectionManager httpConnectionManager) {
		super(httpConnectionManager);
	}
	
	public RestResponse execute(HttpMethod method) throws Exception {
		return RestResponse.of(this, method);
	}
	
	public void close() {
		HttpConnectionManager connectionManager = super.getHttpConnectionManager();
		// Only these two manager types are shut down; any other manager is left as it is.
		if (connectionManager instanceof SimpleHttpConnectionManager) {
			((SimpleHttpConnectionManager)connectionManager).shutdown();
		} else if (connectionManager instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager)connectionManager).shutdown();
		}
	}
	
	public static RestClient of(HttpConnectionManager connectionManager, int connectTimeoutMillis, int readTimeoutMillis) {
		RestClient client = new RestClient(connectionManager);
		// Zero or negative timeouts keep the manager's default; for example of(5000, 0) sets a 5 s
		// connect timeout and leaves the read timeout untouched.
		if (connectTimeoutMillis > 0) {
			client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeoutMillis);
		}
		if (readTimeoutMillis > 0) {
			client.getHttpConnectionManager().getParams().setSoTimeout(readTimeoutMillis);
		}
		client.setState(new HttpState());
		return client;
	}
	
	public static RestClient of(int connectTimeoutMillis, int readTimeoutMillis) {
		return of(new MultiThreadedHttpConnectionManager(), connectTimeoutMillis, readTimeoutMillis);
	}
	
	public static RestClient of() {
		return of(0, 0);
	}

}
