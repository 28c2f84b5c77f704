package com.nornevik.maplecat.nsp.rhino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * An SslConnector serves the example over TLS with a key store made here by keytool.
 */
class RhinoW3cHttpsServerTest
{
	@Test
	void servesAPageOverTls() throws Exception
	{
		Path keystore = Files.createTempDirectory("keystore").resolve("keystore.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "motor", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret1", "-keypass", "secret1")
			.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		int https_port = TestMotor.freePort();
		new TestMotor(xml -> xml.replace("  <NjpConnector", "  <SslConnector idt_name=\"https\" server_port=\"" + https_port
			+ "\" worker_count=\"2\" keystore_file=\"" + keystore + "\" keystore_password=\"secret1\"/>\n  <NjpConnector"));

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile()))
		{
			trusted.load(in, "secret1".toCharArray());
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trusted);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

		try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket("127.0.0.1", https_port))
		{
			socket.setSoTimeout(30000);
			socket.getOutputStream().write("GET /index.html HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.contains("It works"));
		}
	}
}
