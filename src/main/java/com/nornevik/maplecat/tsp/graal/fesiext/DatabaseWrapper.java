/*
 * Creates a FESI Evaluator when constructed and returns null from connect; the driver name and
 * path are not stored.
 */
package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Interpreter.Evaluator;

public class DatabaseWrapper {

	public DatabaseWrapper(String driver_name, String driver_path) {
		new Evaluator();
	}

	public DatabaseWrapper(String driver_name) {
		this(driver_name, null);
	}

	public String connect(String db_connection, String username, String password) {
		return null;
	}

	public static void main(String[] args) {
	}
	
}
