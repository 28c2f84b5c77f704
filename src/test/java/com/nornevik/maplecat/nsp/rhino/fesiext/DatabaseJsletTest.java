/*
 * Runs the example's database jslet through a TestMotor against a PostgreSQL database, and expects
 * the rows it inserted in the response body.
 */
package com.nornevik.maplecat.nsp.rhino.fesiext;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import org.junit.jupiter.api.Test;

/**
 * The jslet of example/ that queries PostgreSQL through Database/RowSet (jslet/demo/db.js, mapped
 * at "/db/*"), against the database that .ci/postgres.sh creates.
 */
class DatabaseJsletTest
{
	/**
	 * A system property wins, then an environment variable whose name is the property uppercased
	 * with dots replaced by underscores, for example MAPLECAT_TEST_DB_URL, then the default.
	 */
	private static String setting(String name, String default_value)
	{
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		return System.getProperty(name, env != null ? env : default_value);
	}

	@Test
	void jsletListsTheRowsItInserted() throws Exception
	{
		// Each replace needs the exact default text found in the example motor XML; if it is not
		// there, the defaults stay in use.
		TestMotor motor = new TestMotor(xml -> xml
			.replace("value=\"jdbc:postgresql://127.0.0.1:5432/maplecat_test\"",
				"value=\"" + setting("maplecat.test.db.url", "jdbc:postgresql://127.0.0.1:5432/maplecat_test") + "\"")
			.replace("idt_name=\"db_user\" value=\"maplecat\"", "idt_name=\"db_user\" value=\"" + setting("maplecat.test.db.user", "maplecat") + "\"")
			.replace("idt_name=\"db_password\" value=\"maplecat\"", "idt_name=\"db_password\" value=\"" + setting("maplecat.test.db.password", "maplecat") + "\""));
		String answer = motor.httpGet("/db/");
		// The body after the blank line must be exactly the two rows, each ended by CRLF.
		assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("\r\n\r\napple=3\r\npear=5\r\n"), answer);
	}
}
