/*
 * Wraps a FESI database object (ESDatabase) as a Rhino host object, so scripts can open
 * connections, run SQL and read row sets. The Rhino constructor builds a private FESI Evaluator
 * and its prototypes, then creates the ESDatabase. Each script method turns its string arguments
 * into FESI values, calls the ESDatabase method of the same name and converts the FESI result back
 * to a Rhino value through Utils. When a retrieval returns an ESRowSet, it is instead wrapped in a
 * script-side RowSet looked up in this object's parent scope.
 */
package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESValue;
import FESI.Data.ObjectPrototype;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Database extends ScriptableObject {

	/**
	 * Stays null until jsConstructor runs, and every jsFunction_ method dereferences it. A
	 * Database made with the no-argument constructor therefore needs jsConstructor first.
	 */
	private ESDatabase esDatabase = null;
	
	/**
	 * @param driver_name JDBC driver class name
	 * @param driver_path optional path to the driver; "undefined" is treated as absent
	 */
	public void jsConstructor(String driver_name, String driver_path) {

		// Each Database gets its own Evaluator, so FESI state is not shared between instances.
		Evaluator evaluator = new Evaluator();
	    ESObject esDatabasePrototype = null;
	    ESObject esRowSetPrototype = null;

        ObjectPrototype op = (ObjectPrototype)evaluator.getObjectPrototype();
        esRowSetPrototype = new ObjectPrototype(op, evaluator);
        esDatabasePrototype = new ESDatabase(op, evaluator);
	    // When a script leaves out the path, Rhino's undefined arrives here as the string
	    // "undefined", so that string is handled like null.
	    if (driver_path != null && !driver_path.equals("undefined")) {
	    	esDatabase = new ESDatabase(esDatabasePrototype
					, evaluator, esRowSetPrototype, driver_name, driver_path);
	    } else {
	    	esDatabase = new ESDatabase(esDatabasePrototype
					, evaluator, esRowSetPrototype, driver_name);
	    }
	}

	/**
	 * Rhino uses this when it instantiates the class before calling jsConstructor, so esDatabase
	 * is still null at this point.
	 */
	public Database() {
	}

	public Database(String driver_name) {
		this(driver_name, null);
	}

	public Database(String driver_name, String driver_path) {
		
	    jsConstructor(driver_name, driver_path);
	}

	@Override
	public String getClassName() {
		return "Database";
	}

	public Object jsFunction_connect(String db_connection, String username, String password) throws EcmaScriptException {
		
	    ESValue[] arguments = null;

	    // The arguments are taken as a prefix: each one counts only if every argument before it is
	    // present. For example, connect("url", undefined, "pw") passes just the URL.
	    if (db_connection != null && !db_connection.equals("undefined") && username != null && !username.equals("undefined") && password != null && !password.equals("undefined")) {
	    	arguments = new ESValue[3];
	    	arguments[0] = new ESString(db_connection);
	    	arguments[1] = new ESString(username);
	    	arguments[2] = new ESString(password);
	    } else if (db_connection != null && !db_connection.equals("undefined") && username != null && !username.equals("undefined")) {
	    	arguments = new ESValue[2];
	    	arguments[0] = new ESString(db_connection);
	    	arguments[1] = new ESString(username);
	    } else if (db_connection != null && !db_connection.equals("undefined")) {
	    	arguments = new ESValue[1];
	    	arguments[0] = new ESString(db_connection);
	    } else {
	    	arguments = new ESValue[0];
	    }

		return Utils.convertFesiToRhino(esDatabase.connect(arguments));
	}

	public Object jsFunction_disconnect() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.disconnect());
	}

	public Object jsFunction_getLastError() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.getLastError());
	}

	public Object jsFunction_getMetaData() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.getMetaData());
	}

	public Object jsFunction_release() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esDatabase.release());
	}

	public Object jsFunction_executeRetrieval(String sql_str) throws EcmaScriptException {
		
	    ESValue[] arguments = null;
	    // A null statement gives an empty argument array, which leaves the missing SQL for
	    // ESDatabase to handle.
	    if (sql_str != null) {
	    	arguments = new ESValue[1];
	    	arguments[0] = new ESString(sql_str);
	    } else {
	    	arguments = new ESValue[0];
	    }

	    Object ret_val = esDatabase.executeRetrieval(arguments);
	    // The row set is checked before conversion because Utils would return it unchanged as a
	    // FESI object.
	    if (ret_val instanceof ESRowSet) {
	    	// wrap the FESI row set in a script-side RowSet object
	    	Scriptable scope = getParentScope();
	        // RowSet must be defined as a constructor in the parent scope, since the cast to
	        // Function fails otherwise. Its jsConstructor receives the raw ESRowSet.
	        Object rsConstructor = ScriptableObject.getProperty(scope, "RowSet");
	        Object[] func_args = {ret_val};
	        return ((Function) rsConstructor).construct(Context.getCurrentContext(), scope, func_args);
	    } else {
	    	return Utils.convertFesiToRhino(ret_val);
	    }
	}

	public Object jsFunction_executeCommand(String sql_str) throws EcmaScriptException {
	    ESValue[] arguments = null;
	    if (sql_str != null) {
	    	arguments = new ESValue[1];
	    	arguments[0] = new ESString(sql_str);
	    } else {
	    	arguments = new ESValue[0];
	    }

		return Utils.convertFesiToRhino(esDatabase.executeCommand(arguments));
	}

	/**
	 * Exposes the Rhino parent scope to scripts.
	 */
	public Object jsFunction_getParentScope() {
		return getParentScope();
	}
}
