/*
 * Runs a server-side JavaScript weblet on Rhino. initConfig reads the jslet_prefix, jslet_package
 * and jslet_name init attributes. initScriptContext then fetches that script from the weppli
 * context, builds one scope with host classes and Java helpers, runs its imports and evaluates it
 * once, so its top-level functions stay in jsScope. Every later request calls the script's
 * handleRequest function through handleJsFunction, which reuses that same context and scope. Rhino
 * errors and reflection failures are rethrown as ServerScriptRtException, with the script path and
 * line number where available.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.jslib.Importer;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.rhino.RhinoUtils;
import com.nornevik.maplecat.nsp.rhino.fesiext.Database;
import com.nornevik.maplecat.nsp.rhino.fesiext.RowSet;
import com.nornevik.maplecat.util.MotorUtilsStaticRef;
import com.nornevik.weppli.AWeblet;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWebletConfig;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.WebletOutputWriter;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JavaScriptlet extends AWeblet {
	
	/**
	 * Returned as an Integer by handleJsFunction only when the caller asks for it and the name is
	 * not bound to a function.
	 */
	public static final int JS_FUNCTION_NOT_FOUND = 404;//returned when the requested function is not defined

	IWeppliContext weppliContext = null;
	
	/**
	 * Entered during initialisation and shared by every later function call on this weblet, as is
	 * jsScope.
	 */
	protected Context jsContext = null;
	protected Scriptable jsScope = null;
	
	protected String jslet_prefix = "";
	protected String jslet_package = "";
	protected String jslet_name = "";
	
	@Override
	public void initConfig(IWebletConfig iWebletConfig) {
		
		super.initConfig(iWebletConfig);
		
		// These three values must be read before initScriptContext, which uses them to locate the
		// script and to label its errors.
		jslet_prefix = iWebletConfig.getInitAttr("jslet_prefix");
		jslet_package = iWebletConfig.getInitAttr("jslet_package"); //dot notation
		jslet_name = iWebletConfig.getInitAttr("jslet_name");
		

		// The inherited weblet_name takes the jslet_name value.
		weblet_name = jslet_name;
		weppliContext = iWebletConfig.getWeppliContext();
		initScriptContext();
	}
	
	
	public void initScriptContext() {
		
		System.out.println(new StringBuilder("weppliContext: ").append(weppliContext).toString());		
		
		try {
		
			String server_script = weppliContext.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
			// A missing script stops initialisation with its full path in the message, before any
			// Rhino context is entered.
			if (server_script == null) {
				throw new ServerScriptRtException("JavaScriptlet not found: " + JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name));
			}
			
			jsContext = org.mozilla.javascript.Context.enter();
			
			//interpreted mode
			jsContext.setOptimizationLevel(-1);
			
	        try {
			
	            // ImporterTopLevel gives the script Rhino's importPackage and importClass
	            // functions along with the standard objects.
	            jsScope = new ImporterTopLevel(jsContext);
	            
	            // Registers Database and RowSet as script constructors; the reflection exceptions
	            // defineClass can throw are each wrapped in ServerScriptRtException below.
	            ScriptableObject.defineClass (jsScope, Database.class);
	            ScriptableObject.defineClass (jsScope, RowSet.class);
	            
	            //helper objects exposed to the script
	            ScriptableObject.putProperty (jsScope, "RhinoUtils", Context.javaToJS(RhinoUtils.instance, jsScope));
	            

	            ScriptableObject.putProperty (jsScope, "weppliContext", Context.javaToJS(weppliContext, jsScope));
	            
	            // self lets the script reach this weblet object, including handleJsFunction.
	            ScriptableObject.putProperty(jsScope, "self", Context.javaToJS(this, jsScope));
	            

	            ScriptableObject.putProperty (jsScope, "motorUtils", Context.javaToJS(MotorUtilsStaticRef.getStaticRef(), jsScope));

	            
	            Importer importer = new Importer();
	            
	            // Imports run before evaluation, so whatever they add to jsScope is already in
	            // place when the script's top-level code runs.
	            importer.doImport(jsContext, jsScope, weppliContext, server_script,
	            		JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name));
	            

	            jsContext.evaluateString (jsScope, server_script, "server_script", 1, null);
	            
	        } catch (IllegalAccessException iae) {
	            throw new ServerScriptRtException(iae);
	        } catch(InstantiationException ie) {
	            throw new ServerScriptRtException(ie);
	        } catch(InvocationTargetException ite) {
	            throw new ServerScriptRtException(ite);
	        }
		} catch(RhinoException re) {
			// Script errors from importing or evaluating are wrapped with the script's prefix,
			// package, name and the Rhino line number.
			throw new ServerScriptRtException(new RhinoJavaScriptletScriptException(re, jslet_prefix, jslet_package, jslet_name, re.lineNumber()));			
		}
		
	}
	
	/**
	 * Writes a Shift_JIS diagnostic page: the weblet name, the config_from and param1 values, and
	 * each init attribute as name: value. It then writes the item_name of every row from an item
	 * query. Driver and SQL failures are only printed, so the method returns normally.
	 */
	public void handleRequestOld(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		
		iHttpWebletResponse.setCharset("Shift_JIS");
		WebletOutputWriter outWriter = iHttpWebletResponse.getBodyWriter();
		
		AppLogger.out.printlnDebug("Saying something from Weblet...");
		
		outWriter.println(new StringBuilder("Hello from: ").append(getWebletConfig().getWebletName()).append("<br/>").toString());
		outWriter.println(new StringBuilder("Config from: ").append(getWebletConfig().getInitAttr("config_from")).append("<br/>").toString());

		outWriter.println(new StringBuilder("param1: ").append(iHttpWebletRequest.getReqParam("param1")).append("<br/>").toString());
		String[] init_attr_key_arr = getWebletConfig().getInitAttrNames();
		int init_attr_key_count = init_attr_key_arr.length;
		for(int i=0; i<init_attr_key_count; i++) {
			outWriter.println(new StringBuilder(String.valueOf(init_attr_key_arr[i])).append(": ").append(getWebletConfig().getInitAttr(init_attr_key_arr[i])).toString());
		}

        try {
        	Class.forName("org.postgresql.Driver").newInstance();
	        Connection conn = DriverManager.getConnection(
        			"jdbc:postgresql://192.168.168.74:5432/shop_db_1/", "postgres", "");
	        Statement stat = conn.createStatement();
	        ResultSet rs = stat.executeQuery("SELECT * FROM item");
	        
	        while(rs.next()) {
	        	outWriter.println(new StringBuilder(String.valueOf(rs.getString("item_name"))).append("<br />").toString());
	        }
	        
        	conn.close();
        	
        }
        catch (InstantiationException e) {
            System.err.println(new StringBuilder("Could not instiate pool!").append(e.getMessage()).toString());
        }
        catch (IllegalAccessException e) {
            System.err.println(new StringBuilder("Illegal access of pool!").append(e.getMessage()).toString());
        }
        catch (ClassNotFoundException e) {
            System.err.println("Could not load database driver!\n");
            e.printStackTrace();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
		
	}
	
	@Override
	public void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		//Call the script's handleRequest function with the request and response.
		Object[] function_param_arr = new Object[]{iHttpWebletRequest, iHttpWebletResponse};
		// The default is null and not-found reporting is off, so for a script without
		// handleRequest this call writes nothing and raises no error.
		handleJsFunction("handleRequest", null, false, function_param_arr);
	}
	

	public Object handleJsFunction(
			String function_name, Object def_ret_obj, boolean fg_return_function_not_found, Object[] function_param_arr) {
		// Example: with def_ret_obj "none" and the flag true, a missing function gives 404, a
		// function returning undefined gives "none", and one returning "ok" gives the Java string
		// "ok".
		Object ret_obj = def_ret_obj;
		
		try {
			// A name with no property yields Rhino's NOT_FOUND marker, which, like any
			// non-function value, fails the Function test.
			Object get_fct = jsScope.get(function_name, jsScope);
			
			if (get_fct instanceof Function) {
				Function fct = (Function) get_fct;
				
				// The scope serves as both the call scope and this, so the function sees the same
				// globals the script defined at load time.
				Object result = fct.call(jsContext, jsScope, jsScope, function_param_arr);
				
				if (!(result instanceof Undefined)) {
					ret_obj = org.mozilla.javascript.Context.jsToJava(result, Object.class);
				}
			} else {
				
				if(fg_return_function_not_found) {
					ret_obj = JS_FUNCTION_NOT_FOUND;
				}
			}
			
		} catch (org.mozilla.javascript.EvaluatorException ee) {
			// EvaluatorException extends RhinoException, so it must be caught first; this handler
			// reports it as a bad return type and names the function.
			String jslet_full_path = JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name);
			throw new ServerScriptRtException(new StringBuilder("Bad return type for JavaScriptlet ").append(jslet_full_path).append(" function ").append(function_name).append(": ").append(ee.toString()).toString());
		} catch(RhinoException re) {
			// Other script errors raised during the call carry the Rhino line number in the
			// wrapped exception.
			throw new ServerScriptRtException(new RhinoJavaScriptletScriptException(re, jslet_prefix, jslet_package, jslet_name, re.lineNumber()));
		}
		return ret_obj;
	}

}
