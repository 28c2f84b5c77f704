/*
 * Makes a FESI database object usable from Rhino scripts as the class Database. jsConstructor
 * builds a private FESI Evaluator and an ESDatabase on it. Each jsFunction_ method packs its
 * string arguments into an ESValue array, calls the matching ESDatabase method, and converts the
 * result with Utils.convertFesiToRhino. jsConstructor has to run before any jsFunction_ call,
 * because it is what sets esDatabase. executeRetrieval returns a row set by constructing the
 * script-side RowSet class found in the parent scope, so that class must be defined there.
 */
package com.nornevik.maplecat.nsp.rhino.fesiext;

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

public class Database 
	extends ScriptableObject
{
	/**
	 * Stays null until jsConstructor runs, and every jsFunction_ method dereferences it. A
	 * Database made by the zero-parameter constructor alone therefore throws NullPointerException
	 * on any call.
	 */
	private ESDatabase esDatabase = null;

	// The zero-parameter constructor of the class
	public Database() 
	{
	}
	
	public Database(String driver_name)
	{
		// A null path takes the same branch in jsConstructor as an omitted script argument, so the
		// ESDatabase is built without a driver path.
		this(driver_name, null);
	}
	
    // The constructor of the class
    public Database(String driver_name, String driver_path) 
	{
         jsConstructor(driver_name, driver_path);
    }
    
    // Serves as the constructor of the JavaScript class Database; the 
    // arguments of the constructor call are passed here. Note that 
    // jsConstructor must be public:
    public void jsConstructor(String driver_name, String driver_path) 
	{
    	// Each Database gets its own Evaluator, so the FESI objects built below share nothing with
    	// any other Database instance.
    	Evaluator evaluator = new Evaluator();
    	ESObject esDatabasePrototype = null;
    	ESObject esRowSetPrototype = null;
    	
    	ObjectPrototype op = (ObjectPrototype) (evaluator.getObjectPrototype());
    	
    	// The row-set prototype is a plain object inheriting from the evaluator's Object
    	// prototype, and it is handed to the ESDatabase along with the database prototype.
    	esRowSetPrototype = new ObjectPrototype(op, evaluator);
    	// This first ESDatabase serves only as the prototype of the one stored in esDatabase.
    	esDatabasePrototype = new ESDatabase(op, evaluator);
    	
    	// A script call with one argument passes the string "undefined" for driver_path, so both
    	// null and "undefined" mean no path. For example, new Database("org.postgresql.Driver")
    	// takes the else branch.
    	if(driver_path != null && !driver_path.equals("undefined"))
    	{
    		this.esDatabase = 
    				new ESDatabase(esDatabasePrototype, 
    						evaluator, 
    						esRowSetPrototype, 
    						driver_name, 
    						driver_path);
    	} // if(driver_path != null && !driver_path.equals("undefined"))
    	else 
    	{
    		this.esDatabase = 
    				new ESDatabase(esDatabasePrototype, 
    						evaluator, 
    						esRowSetPrototype, 
    						driver_name);
    	} // else 
    } // jsConstructor(String driver_name, String driver_path)

	// The JavaScript class name of the object
    public String getClassName() 
	{
        return "Database";
    } // getClassName()

    /**
     * Only a leading run of usable arguments is passed, and null or "undefined" ends the run. For
     * example, connect("url", undefined, "pw") sends one argument and drops the password, and
     * connect() sends an empty array.
     */
    public Object jsFunction_connect(String db_connection, String username, String password) 
	throws EcmaScriptException
	{
    	ESValue [] arguments = null;

    	if(db_connection != null && !db_connection.equals("undefined") && 
    			username != null && !username.equals("undefined") && 
    			password != null && !password.equals("undefined"))
    	{
    		arguments = new ESValue[3];
    		
    		arguments[0] = new ESString(db_connection);
    		arguments[1] = new ESString(username);
    		arguments[2] = new ESString(password);
    	} // if(db_connection != null && ...)
    	else if(db_connection != null && !db_connection.equals("undefined") && 
    			username != null && !username.equals("undefined"))
    	{
    		arguments = new ESValue[2];
    		
    		arguments[0] = new ESString(db_connection);
    		arguments[1] = new ESString(username);
    	} // else if(db_connection != null && ...)
    	else if(db_connection != null && !db_connection.equals("undefined"))
    	{
    		arguments = new ESValue[1];
    		
    		arguments[0] = new ESString(db_connection);
    	} // else if(db_connection != null && !db_connection.equals("undefined"))
    	else
    	{
    		arguments = new ESValue[0];
    	} // else
    	
    	return Utils.convertFesiToRhino(esDatabase.connect(arguments));
    } // jsFunction_connect(String db_connection, String username, String password)
    
    public Object jsFunction_disconnect() 
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esDatabase.disconnect());
    } // jsFunction_disconnect()
    
    public Object jsFunction_getLastError()
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esDatabase.getLastError());
    } // jsFunction_getLastError()
    
    public Object jsFunction_getMetaData() 
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esDatabase.getMetaData());
    } // jsFunction_getMetaData()
    
    public Object jsFunction_release() 
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esDatabase.release());
    } // jsFunction_release()
    
    /**
     * Only null gives an empty array here; the string "undefined" is sent on as SQL text.
     */
    public Object jsFunction_executeRetrieval(String sql_str) 
	throws EcmaScriptException 
    {
    	ESValue [] arguments = null;

    	if(sql_str != null)
    	{
    		arguments = new ESValue[1];
    		
    		arguments[0] = new ESString(sql_str);
    	} // if(sql_str != null)
    	else
    	{
    		arguments = new ESValue[0];
    	} // else
    	
    	Object ret_val = esDatabase.executeRetrieval(arguments);
    	
    	// An ESRowSet is wrapped rather than converted by Utils. The RowSet constructor from the
    	// parent scope is called with the raw ESRowSet as its only argument, and
    	// RowSet.jsConstructor casts it back. If RowSet is not defined in that scope, getProperty
    	// returns NOT_FOUND and the cast to Function throws ClassCastException.
    	if(ret_val instanceof ESRowSet)
    	{
    		Scriptable scope = this.getParentScope();
    		Object rsConstructor = ScriptableObject.getProperty(scope, "RowSet");
    		Object [] func_args = {ret_val};
    		// Context.getCurrentContext needs a Context entered on this thread, which holds while
    		// a script is calling this method.
    		return ((Function) rsConstructor).
    		construct(Context.getCurrentContext(), scope, func_args);
    	} // if(ret_val instanceof ESRowSet)
    	
    	return Utils.convertFesiToRhino(ret_val);
    } // jsFunction_executeRetrieval(String sql_str) 
    
    public Object jsFunction_executeCommand(String sql_str) 
	throws EcmaScriptException 
    {
    	ESValue [] arguments = null;

    	if(sql_str != null)
    	{
    		arguments = new ESValue[1];
    		
    		arguments[0] = new ESString(sql_str);
    	} // if(sql_str != null)
    	else
    	{
    		arguments = new ESValue[0];
    	} // else
    	
    	return Utils.convertFesiToRhino(esDatabase.executeCommand(arguments));
    } // jsFunction_executeCommand(String sql_str) 
    
    /**
     * Lets scripts reach the scope this object was defined in, which is the same scope searched
     * for RowSet in executeRetrieval.
     */
    public Object jsFunction_getParentScope()
	{
    	return this.getParentScope();
    } // jsFunction_getParentScope()
} // public class Database
