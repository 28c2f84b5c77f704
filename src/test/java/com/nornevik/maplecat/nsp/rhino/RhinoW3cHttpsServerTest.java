/*
 * Serves the example over TLS through an SslConnector that is inserted into the motor XML, with a
 * self-signed PKCS12 key store generated by the JDK's keytool. The client trusts that same key
 * store, so the handshake succeeds without a certificate authority. The tests are ordered: the
 * first fetches a page over TLS, and the second rewrites the XML with a bad password, asks the
 * admin port to reload, and expects a refusal while the running listener keeps answering.
 */
package com.nornevik.maplecat.nsp.rhino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;
import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An SslConnector serves the example over TLS with a key store made here by keytool; a reload
 * with a key store password that does not open it is refused and the listener keeps serving.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RhinoW3cHttpsServerTest
{
	/**
	 * Key store in a fresh temporary directory, read both by the connector and by the client's
	 * trust manager.
	 */
	static Path keystore;
	/**
	 * Free port chosen before the motor starts, so sslConnector can write it into the XML.
	 */
	static int https_port;
	static TestMotor motor;
	/**
	 * Client context built once in start and used by every TLS request.
	 */
	static SSLContext sslContext;

	@BeforeAll
	static void start() throws Exception
	{
		keystore = Files.createTempDirectory("keystore").resolve("keystore.p12");
		// Creates an RSA key pair with a self-signed certificate for CN=localhost, valid for 2
		// days; the store and key share the password secret1, which the connector must be given.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "motor", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret1", "-keypass", "secret1")
			.inheritIO().start();
		// A non-zero exit means no usable key store, so start stops here.
		assertEquals(0, keytool.waitFor());
		https_port = TestMotor.freePort();
		motor = new TestMotor(xml -> sslConnector(xml, "secret1"));

		// Loading the generated store as a trust store makes its own certificate the only trusted
		// one for this client.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile()))
		{
			trusted.load(in, "secret1".toCharArray());
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trusted);
		sslContext = SSLContext.getInstance("TLS");
		// No key managers, because the client sends no certificate; the trust managers accept the
		// server's self-signed one.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	}

	/**
	 * Rewrites the motor XML so an SslConnector on https_port is inserted before the existing
	 * NjpConnector.
	 */
	static String sslConnector(String xml, String keystore_password)
	{
		// The match needs the exact text "  <NjpConnector" with two leading spaces; without it the
		// XML is returned unchanged and no TLS listener is set up.
		return xml.replace("  <NjpConnector", "  <SslConnector idt_name=\"https\" server_port=\"" + https_port
			+ "\" worker_count=\"2\" keystore_file=\"" + keystore + "\" keystore_password=\"" + keystore_password + "\"/>\n  <NjpConnector");
	}

	static String getIndexOverTls() throws IOException
	{
		try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket("127.0.0.1", https_port))
		{
			// A 30-second read timeout makes a hung server fail the test instead of blocking it.
			socket.setSoTimeout(30000);
			socket.getOutputStream().write("GET /index.html HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			// HTTP/1.0 makes the server close the connection after the answer, which ends
			// readAllBytes.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Runs first, while the XML still holds the correct password.
	 */
	@Test
	@Order(1)
	void servesAPageOverTls() throws Exception
	{
		String response = getIndexOverTls();
		assertTrue(response.startsWith("HTTP/1.1 200"), response);
		assertTrue(response.contains("It works"));
	}

	@Test
	@Order(2)
	void reloadWithAWrongKeystorePasswordIsRefusedAndKeepsServing() throws Exception
	{
		// Only the configuration on disk changes; the running connector keeps its key store until
		// a reload succeeds.
		motor.writeMotorXml(motor.webPort, xml -> sslConnector(xml, "wrong"));

		// The reload answer must say it failed and mention the password.
		String answer = motor.admin(Njp13CommonRequestFactory.RELOAD);
		assertTrue(answer.startsWith("Reload failed: ") && answer.contains("password"), answer);
		// Twice: a stopped listener still takes the one connection its receptor is waiting for.
		for (int i = 0; i < 2; i++)
		{
			assertTrue(getIndexOverTls().contains("It works"));
		}
	}
}
