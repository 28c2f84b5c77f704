/*
 * Drives the FESI Database extension from script against PostgreSQL. Each test gets a fresh
 * Evaluator and a connected db in setUp, and releases it in tearDown.
 */
package com.nornevik.maplecat.nsp.rhino.fesiext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FESI.Data.JSGlobalWrapper;
import FESI.Interpreter.Evaluator;
import FESI.jslib.JSGlobalObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scripts using Database/RowSet against the PostgreSQL database that .ci/postgres.sh creates.
 */
class ESDatabaseTest
{
	/**
	 * The global object of the current test's evaluator; scripts share db, rs and other variables
	 * through it.
	 */
	private JSGlobalObject global;

	/**
	 * A system property wins, then the matching uppercased environment variable, for example
	 * MAPLECAT_TEST_DB_USER, then the default.
	 */
	private static String setting(String name, String default_value)
	{
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		return System.getProperty(name, env != null ? env : default_value);
	}

	@BeforeEach
	void setUp() throws Exception
	{
		Evaluator evaluator = new Evaluator();
		global = new JSGlobalWrapper(evaluator.getGlobalObject(), evaluator);
		// The Database extension must be loaded before any script calls new Database.
		evaluator.addMandatoryExtension("FESI.Extensions.Database");
		global.setMember("url", setting("maplecat.test.db.url", "jdbc:postgresql://127.0.0.1:5432/maplecat_test"));
		global.setMember("user", setting("maplecat.test.db.user", "maplecat"));
		global.setMember("password", setting("maplecat.test.db.password", "maplecat"));
		// Connection settings reach the script as the global variables url, user and password set
		// just above.
		global.eval("var db = new Database('org.postgresql.Driver'); var connected = db.connect(url, user, password);");
		// If the connection fails, the assertion message shows db.getLastError().
		assertEquals(Boolean.TRUE, global.getMember("connected"), String.valueOf(global.eval("db.getLastError()")));
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Releasing the connection also ends the session, and with it the session's TEMP table in
		// PostgreSQL.
		global.eval("db.release()");
	}

	@Test
	void queryGivesRowsWithColumnsAsProperties() throws Exception
	{
		// Iterating rs with for-in yields column names; the script runs its last expression to
		// form the result.
		Object result = global.eval(
				"db.executeCommand('CREATE TEMP TABLE item (id int, name text, price numeric)');\n"
				+ "var n = db.executeCommand(\"INSERT INTO item VALUES (1, 'pen', 1.5), (2, 'ink', NULL)\");\n"
				+ "var rs = db.executeRetrieval('SELECT * FROM item ORDER BY id');\n"
				+ "var rows = [];\n"
				+ "while (rs.next()) { var row = []; for (c in rs) row.push(c + '=' + rs.getColumnItem(c)); rows.push(row.join(',')); }\n"
				+ "rows.join(';') + ' n=' + n + ' more=' + rs.hasMoreRows() + ' type=' + rs.getColumnDatatypeName(2);");
		// NULL reads as null, n is the 2 inserted rows, the loop leaves no more rows, and column 2
		// is name, so column numbers are 1-based.
		assertEquals("id=1,name=pen,price=1.5;id=2,name=ink,price=null n=2 more=false type=text", result);
	}

	@Test
	void failedQueryGivesFalseAndLastError() throws Exception
	{
		// A failed retrieval returns false rather than throwing, and the error text names the
		// missing table.
		assertEquals(Boolean.FALSE, global.eval("db.executeRetrieval('SELECT * FROM no_such_table')"));
		assertTrue(((String) global.eval("db.getLastError()")).contains("no_such_table"));
	}
}
