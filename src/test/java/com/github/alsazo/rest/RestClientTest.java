/*
 * Starts a loopback HTTP server whose handler echoes each request's method, raw query, body,
 * Cookie header and X-Token header joined by "|", then sends one request per RestMethod through
 * RestClient and compares the echoed text. On the /gz path the server gzips the echo, and it
 * answers HEAD with 200 and no body, so the test also covers decompression and bodiless replies.
 * Port 0 lets the system choose a free port, which is read back to build the URL. The client and
 * the server are both shut down in the finally block.
 */
package com.github.alsazo.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;
import org.junit.jupiter.api.Test;

class RestClientTest {

	@Test
	void methodsHeadersCookiesAndGzipReachTheServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A missing query or header prints as "null", which is how each expected string tells
			// query parameters apart from a form body.
			byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "|"
				+ exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getRequestHeaders().getFirst("X-Token"))
				.getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/gz")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(body);
				}
				body = zipped.toByteArray();
				// The /gz assertions still expect the plain echo text, so the client has to
				// inflate a gzip-encoded body before it returns it.
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().add("X-Reply", "ok");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 tells the server there is no body, which HEAD requires; every other
			// method gets 201 with the exact byte count.
			exchange.sendResponseHeaders(head ? 200 : 201, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) {
					out.write(body);
				}
			}
		});
		server.start();
		RestClient client = RestClient.of(2000, 2000);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The pairs are appended after the existing "z=0". The null-valued pair "b" is
			// dropped, and "x&y=#" is percent-encoded so it cannot split into extra parameters.
			RestResponse get = client.execute(RestMethod.GET.newHttpMethod(url + "/?z=0", new RestPair("a", 1), new RestPair("b", null), new RestPair("c", "x&y=#")));
			assertEquals(201, get.getStatus());
			// The server sends "X-Reply" but the test asks for "X-reply", so header lookup must
			// ignore case.
			assertEquals("ok", get.getHeader("X-reply"));
			assertEquals("GET|z=0&a=1&c=x%26y%3D%23||null|null", get.getBodyAsString());
			// POST sends its pairs as a form body, with the space encoded as "+", and sends no
			// query. PUT sends raw bytes as the body, while DELETE puts its pairs in the query.
			assertEquals("POST|null|f=v+1|null|null", client.execute(RestMethod.POST.newHttpMethod(url, new RestPair("f", "v 1"))).getBodyAsString());
			assertEquals("PUT|null|{}|null|null", client.execute(RestMethod.PUT.newHttpMethod(url, "{}".getBytes())).getBodyAsString());
			assertEquals("DELETE|x=1||null|null", client.execute(RestMethod.DELETE.newHttpMethod(url, new RestPair("x", 1))).getBodyAsString());
			assertEquals("OPTIONS|null||null|null", client.execute(RestMethod.OPTIONS.newHttpMethod(url)).getBodyAsString());
			RestResponse head = client.execute(RestMethod.HEAD.newHttpMethod(url));
			assertEquals(200, head.getStatus());
			assertEquals(0, head.getBodyAsBytes().length);
			assertEquals("ok", head.getHeader("X-reply"));

			Cookie[] cookies = { new Cookie("127.0.0.1", "a", "1"), new Cookie("127.0.0.1", "b", "2") };
			HttpMethod[] methods = new HttpMethod[4];
			for (int i = 0; i < methods.length; i++) {
				methods[i] = RestMethod.GET.newHttpMethod(url + "/gz");
				// The trailing null pair is skipped, so X-Token is the only header that reaches
				// the server.
				RestMethod.setHeaders(methods[i], new RestPair("X-Token", "t1"), null);
			}
			// Cookies are set four ways: as a raw string, as Cookie objects, as a map built from
			// the objects and as a map parsed from the string. Each way must send the same header,
			// "a=1; b=2".
			RestMethod.setCookies(methods[0], "a=1; b=2");
			RestMethod.setCookies(methods[1], cookies);
			RestMethod.setCookies(methods[2], RestMethod.getCookiesMap(cookies));
			RestMethod.setCookies(methods[3], RestMethod.getCookiesMap("a=1; b=2"));
			for (HttpMethod method : methods) {
				assertEquals("GET|null||a=1; b=2|t1", client.execute(method).getBodyAsString());
			}
		} finally {
			client.close();
			server.stop(0);
		}
	}

}
