/*
 * Serves a self-signed certificate from a real TLS server on loopback and points SslUtil at an
 * empty temporary trust store through the ssl.cacerts.file system property. The test checks that
 * autoSigned fetches and stores the certificate, that it then finds it with the server stopped,
 * and covers alias lookup, validity, info text and removal. The earlier value of the property is
 * restored in finally so other tests see it unchanged.
 */
package com.github.alsazo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslUtilTest {

	/**
	 * Runs the JDK's keytool to add an EC key pair with CN=localhost to a PKCS12 store. The
	 * certificate is valid for 2 days from startdate, so "-1d" is valid now and "-5d" expired 3
	 * days ago. Output is read before waitFor so a full pipe cannot block the process, and exit
	 * code 0 is required.
	 */
	private static void keytool(File keystore, String alias, String startdate) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
			"-keyalg", "EC", "-dname", "CN=localhost", "-startdate", startdate, "-validity", "2",
			"-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret").redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
	}

	@Test
	void autoSignedRegistersOnceThenFindsCertificate(@TempDir File dir) throws Exception {
		File serverStore = new File(dir, "server.p12");
		keytool(serverStore, "srv", "-1d");
		keytool(serverStore, "old", "-5d");
		KeyStore server = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(serverStore)) {
			server.load(in, "secret".toCharArray());
		}
		X509Certificate expired = (X509Certificate) server.getCertificate("old");
		// The expired certificate is kept aside before its entry is removed, so the key manager
		// can only present "srv".
		server.deleteEntry("old");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(server, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.start();

		File cacerts = new File(dir, "cacerts");
		KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates a store with no entries; it is saved to disk so SslUtil starts
		// from an existing but empty trust store.
		empty.load(null, null);
		try (FileOutputStream out = new FileOutputStream(cacerts)) {
			empty.store(out, "changeit".toCharArray());
		}
		String previous = System.getProperty("ssl.cacerts.file");
		System.setProperty("ssl.cacerts.file", cacerts.getPath());
		try {
			URL url = new URL("https://127.0.0.1:" + https.getAddress().getPort());
			X509Certificate expected = (X509Certificate) server.getCertificate("srv");
			assertEquals(expected, SslUtil.autoSigned(url, 2000));
			// The server is stopped before the second call, so the same certificate must come from
			// the store written by the first call; the second call also shows the String overload
			// matches the URL one.
			https.stop(0);
			assertEquals(expected, SslUtil.autoSigned(url.toString(), 2000));
			// The certificate is stored under an alias of host, underscore and port.
			assertEquals(expected, SslUtil.certificate(cacerts, "127.0.0.1_" + url.getPort()));
			assertTrue(SslUtil.valid(expected));
			assertTrue(SslUtil.info(expected).startsWith("Subject[CN=localhost], Issuer[CN=localhost]"));
			assertFalse(SslUtil.valid(expired));
			// After removal, looking the certificate up by URL returns null.
			SslUtil.remove(cacerts, url);
			assertNull(SslUtil.certificate(cacerts, url));
		} finally {
			https.stop(0);
			if (previous == null) {
				System.clearProperty("ssl.cacerts.file");
			} else {
				System.setProperty("ssl.cacerts.file", previous);
			}
		}
	}

}
