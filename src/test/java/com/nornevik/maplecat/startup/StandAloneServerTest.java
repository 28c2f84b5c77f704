/*
 * Launches StandAloneServer and LocalAdminClient as separate JVMs on the test class path. Each
 * runs against a fresh copy of the example app home whose web and admin ports are rewritten to
 * free ones. Results are judged by exit status, stderr text and a real HTTP request to the web
 * port. Start-up readiness and start-up failure are both read from stderr, because stdout is
 * discarded.
 */
package com.nornevik.maplecat.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;
import com.nornevik.maplecat.startup.local.LocalAdminClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs StandAloneServer in its own JVM, from the command line as a user does.
 */
class StandAloneServerTest
{
	private static Process launch(Class<?> main_class, String... args) throws IOException
	{
		// The first four slots are fixed: the java launcher of the running JDK, -cp, the current
		// class path and the main class. The caller's args are copied in from index 4.
		String[] command = new String[args.length + 4];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = main_class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Discarding stdout means an unread pipe can never fill up; stderr stays piped so the
		// tests can read it.
		return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/** A copy of example/ with free ports; returns {web port, admin port}. */
	private static int[] withFreePorts(Path app_home) throws IOException
	{
		int[] ports = {TestMotor.freePort(), TestMotor.freePort()};
		Path motor_xml = app_home.resolve("conf/motor.xml");
		// A plain text replace, so if motor.xml no longer contains 8080 or 9009, that port stays
		// unchanged.
		Files.writeString(motor_xml, Files.readString(motor_xml)
			.replace("server_port=\"8080\"", "server_port=\"" + ports[0] + "\"")
			.replace("server_port=\"9009\"", "server_port=\"" + ports[1] + "\""));
		return ports;
	}

	@Test
	void startsOnARelativeAppHomeAndStopsThroughTheAdminPort() throws Exception
	{
		Path app_home = TestMotor.copyExample();
		int[] ports = withFreePorts(app_home);
		// The app home is expressed relative to the working directory so the server has to resolve
		// a relative -app_home; toRealPath makes that side absolute before relativize.
		String relative = Paths.get("").toAbsolutePath().relativize(app_home.toRealPath()).toString();

		Process server = launch(StandAloneServer.class, "start", "-app_home=" + relative);
		try
		{
			// readNBytes blocks until ten bytes, the length of STARTUP_OK, have arrived on stderr,
			// so this line also waits for start-up to finish.
			String first_line = new String(server.getErrorStream().readNBytes("STARTUP_OK".length()), StandardCharsets.UTF_8);
			assertEquals("STARTUP_OK", first_line);

			HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ports[0] + "/index.html")).build(),
				HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("It works"));

			// The stop command goes through a separate client process that is given only the admin
			// port.
			Process client = launch(LocalAdminClient.class, "stop", "" + ports[1]);
			assertTrue(client.waitFor(30, TimeUnit.SECONDS));
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());

			// With no server left on the admin port, the client ends with an error status.
			Process late_client = launch(LocalAdminClient.class, "stop", "" + ports[1]);
			assertTrue(late_client.waitFor(30, TimeUnit.SECONDS));
			assertEquals(255, late_client.exitValue());
		}
		finally
		{
			// If an assertion fails before the server has stopped, this still ends the server so
			// it does not outlive the test.
			server.destroyForcibly();
		}
	}

	@Test
	void startupFailureEndsTheJvmWithAnErrorStatus() throws Exception
	{
		Path app_home = TestMotor.copyExample();
		withFreePorts(app_home);
		// Without ObjectFactory.properties, start-up fails, and the JVM must exit with 255 and
		// write STARTUP_FAILED to stderr.
		Files.delete(app_home.resolve("sys/conf/ObjectFactory.properties"));

		// Here -app_home is absolute and ends with the separator, the other accepted form.
		Process server = launch(StandAloneServer.class, "start", "-app_home=" + app_home.toRealPath() + File.separator);
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, server.exitValue());
		assertTrue(new String(server.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("STARTUP_FAILED"));
	}

	@Test
	void aCommandOtherThanStartStartsNoServer() throws Exception
	{
		Path app_home = TestMotor.copyExample();
		withFreePorts(app_home);

		// The command stop, given to the server's own main rather than to the admin client, is
		// refused before any server starts.
		Process server = launch(StandAloneServer.class, "stop", "-app_home=" + app_home.toRealPath() + File.separator);
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, server.exitValue());
		assertTrue(new String(server.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Unknown command: stop"));
	}
}
