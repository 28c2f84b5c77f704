/*
 * Prepares one shared motor for the .tsp pages. It starts an in-memory MongoDB on a free port,
 * rewrites the example's MongoDB and PostgreSQL settings in motor.xml, and runs the TypeScript
 * install script on the copied app home before any test runs. Each test then GETs a page through
 * the motor and checks the status line and the body.
 */
package com.nornevik.maplecat.tsp.graal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * .tsp pages of example/ through a started motor: transpiled by typescript.js (installed into the
 * copy by .ci/typescript.sh), run by GraalJS; db.tsp uses dbman against the PostgreSQL database
 * that .ci/postgres.sh creates; mongo.tsp uses mgodb against an in-memory MongoDB started here.
 */
class GraalTspEndPointFilterTest
{
	private static TestMotor motor;

	private static String setting(String name, String default_value)
	{
		// The environment variable name comes from the property name, for example
		// maplecat.test.db.url becomes MAPLECAT_TEST_DB_URL.
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		// A system property overrides the environment variable, which overrides the default.
		return System.getProperty(name, env != null ? env : default_value);
	}

	@BeforeAll
	static void start() throws Exception
	{
		int mongoPort = TestMotor.freePort();
		// The MongoDB server is bound before the motor starts, so mgodb finds it listening on
		// mongoPort.
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", mongoPort);
		motor = new TestMotor(xml -> xml
			.replace("value=\"mongodb://127.0.0.1:27017\"", "value=\"mongodb://127.0.0.1:" + mongoPort + "\"")
			.replace("value=\"jdbc:postgresql://127.0.0.1:5432/maplecat_test\"",
				"value=\"" + setting("maplecat.test.db.url", "jdbc:postgresql://127.0.0.1:5432/maplecat_test") + "\"")
			.replace("idt_name=\"dbman_db_username_main\" value=\"maplecat\"",
				"idt_name=\"dbman_db_username_main\" value=\"" + setting("maplecat.test.db.user", "maplecat") + "\"")
			.replace("idt_name=\"dbman_db_password_main\" value=\"maplecat\"",
				"idt_name=\"dbman_db_password_main\" value=\"" + setting("maplecat.test.db.password", "maplecat") + "\""));
		Process install = new ProcessBuilder("bash", ".ci/typescript.sh", motor.appHome.toString()).inheritIO().start();
		// A non-zero status from the install script fails start-up, and with it every test in the
		// class.
		assertEquals(0, install.waitFor());
	}

	@Test
	void typeScriptPageIsServed() throws Exception
	{
		String answer = motor.httpGet("/hello.tsp");
		assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("<p>Hello from TypeScript</p></body></html>\n"), answer);
	}

	@Test
	void pageQueriesPostgreSqlThroughDbman() throws Exception
	{
		String answer = motor.httpGet("/db.tsp");
		assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("\r\n\r\n<p>Hello from PostgreSQL</p>\n"), answer);
	}

	@Test
	void pageStoresAndFindsItemsThroughMgodb() throws Exception
	{
		motor.httpGet("/mongo.tsp?item=apple");
		// Each request stores one item, so the second response lists both items, giving count 2
		// and the items in the order apple, pear.
		String answer = motor.httpGet("/mongo.tsp?item=pear");
		assertTrue(answer.startsWith("HTTP/1.1 200")
			&& answer.contains("\r\n\r\n<p>count: 2</p>\n<p>found: apple</p>\n<p>found: pear</p>\n"), answer);
	}

	@Test
	void javaExceptionUnderThePageIsReportedAtItsLine() throws Exception
	{
		Files.write(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/bad_number.tsp"),
			"<p>before</p>\n<%\nlet n: number = java.lang.Integer.parseInt(\"abc\");\n%>\n".getBytes(StandardCharsets.UTF_8));
		String answer = motor.httpGet("/bad_number.tsp");
		assertTrue(answer.startsWith("HTTP/1.1 500") && answer.contains("Around line number: 3<br />")
			&& answer.contains("For input string: &quot;abc&quot;"), answer);
	}
}
