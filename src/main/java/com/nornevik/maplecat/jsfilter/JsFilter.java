/*
 * Runs a filter written in JavaScript on Rhino. initConfig reads the jsfilter_prefix,
 * jsfilter_package and jsfilter_name attributes and fetches that script from the script context.
 * It evaluates the script once in a new ImporterTopLevel scope that exposes Database, RowSet,
 * RhinoUtils, scriptContext, self and motorUtils, then calls the script's initConfig. handleFilter
 * and destroy forward their arguments through handleJsFunction to global script functions of the
 * same names, and a function the script doesn't define is skipped. The Context and scope created
 * in initScriptContext are reused by every later call, so it must run before any handleJsFunction
 * call.
 */
package com.nornevik.maplecat.jsfilter;

import com.nornevik.maplecat.jslib.Importer;
import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.rhino.RhinoEcmaScriptException;
import com.nornevik.maplecat.nsp.rhino.RhinoUtils;
import com.nornevik.maplecat.nsp.rhino.fesiext.Database;
import com.nornevik.maplecat.nsp.rhino.fesiext.RowSet;
import com.nornevik.maplecat.util.MotorUtilsStaticRef;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IJsScriptContext;
import com.nornevik.weppli.WebletRtException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class JsFilter implements IFilter {

    /**
     * Returned by handleJsFunction instead of the default when the function is missing and the
     * caller asked to be told.
     */
    public final static int JS_FUNCTION_NOT_FOUND = 404;

    IFilterConfig iFilterConfig = null;

    String filter_name = null;

    IJsScriptContext jsScriptContext = null;

    protected Context jsContext = null;

    protected Scriptable jsScope = null;

    protected String jsfilter_prefix = "";

    protected String jsfilter_package = "";

    protected String jsfilter_name = "";

    /**
     * Script text kept after loading so error messages can quote the failing line.
     */
    private String server_script = null;

    /**
     * Creates a new instance of JsFilter.
     **/
    public JsFilter() {
        super();
    }
    /**
     * Initializes the filter from its config, loads the filter script
     * and calls the script's initConfig function.
     **/
    @Override
    public void initConfig( IFilterConfig iFilterConfig ) {
        this.iFilterConfig = iFilterConfig;
        this.filter_name = iFilterConfig.getFilterName();
        this.jsfilter_prefix = iFilterConfig.getInitAttr( "jsfilter_prefix" );
        this.jsfilter_package = iFilterConfig.getInitAttr( "jsfilter_package" );
        this.jsfilter_name = iFilterConfig.getInitAttr( "jsfilter_name" );
        // The filter's context must also be an IJsScriptContext; any other context fails this
        // cast.
        this.jsScriptContext = ( IJsScriptContext )iFilterConfig.getContext();
        //Loading and evaluating the filter script
        initScriptContext();
        System.out.println( "initJsFilterConfig(iFilterConfig) called ++++" );
        //Calling the ecmascript initialization function for the filter if it exists...
        initJsFilterConfig( iFilterConfig );
    }

    /**
     * Initialize the scripting engine and add the script to the context.
     **/
    public void initScriptContext() {
        try {
            //Retrieve the filter script
            this.server_script = jsScriptContext.getScriptForJsFilter( jsfilter_prefix, jsfilter_package, jsfilter_name );
            if ( this.server_script == null ) {
                throw new ServerScriptRtException( "JsFilter not found: " + JsFilterUtils.getJsFilterFullPath( jsfilter_prefix, jsfilter_package, jsfilter_name ) );
            }
            // Context.enter binds a Rhino context to the current thread; it is stored here and
            // reused for every later function call.
            jsContext = Context.enter();
            // Level -1 makes Rhino interpret the script instead of compiling it to classes.
            jsContext.setOptimizationLevel( -1 );
            try {
                // Every host object below is put into the scope before the import step and the
                // evaluation, so the script's top-level code can already use them.
                jsScope = new ImporterTopLevel( jsContext );
                //Making the Database classes available in the script scope
                ScriptableObject.defineClass( jsScope, Database.class );
                ScriptableObject.defineClass( jsScope, RowSet.class );
                ScriptableObject.putProperty( jsScope, "RhinoUtils", Context.javaToJS( RhinoUtils.instance, jsScope ) );
                ScriptableObject.putProperty( jsScope, "scriptContext", Context.javaToJS( jsScriptContext, jsScope ) );
                //Making the filter itself available within the script scope as 'self'
                ScriptableObject.putProperty( jsScope, "self", Context.javaToJS( this, jsScope ) );

                ScriptableObject.putProperty( jsScope, "motorUtils", Context.javaToJS( MotorUtilsStaticRef.getStaticRef(), jsScope ) );

                Importer importer = new Importer();
                importer.doImport( jsContext, jsScope, jsScriptContext, this.server_script, JsFilterUtils.getJsFilterFullPath( this.jsfilter_prefix, this.jsfilter_package, this.jsfilter_name ) );

                // Evaluating runs the script's top-level code and defines its functions in
                // jsScope, where handleJsFunction later looks them up.
                jsContext.evaluateString( jsScope, server_script, "server_script", 1, null );
            }
            catch ( IllegalAccessException iae ) {
                throw new ServerScriptRtException( iae );
            }
            catch ( InstantiationException ie ) {
                throw new ServerScriptRtException( ie );
            }
            catch ( InvocationTargetException ite ) {
                throw new ServerScriptRtException( ite );
            }
        }
        catch( RhinoException re ) {
            // A Rhino error anywhere in this block is reported with Rhino's line number, and the
            // message quotes that line of the script.
            throw new ServerScriptRtException( createRhinoJsFilterScriptException( re, this.jsfilter_prefix, this.jsfilter_package, this.jsfilter_name, re.lineNumber() ) );
        }
    }

    /**
     * Calls the script's initConfig function, if defined.
     **/
    public void initJsFilterConfig( IFilterConfig iFilterConfig ) {

        Object[] function_param_arr = new Object[] { iFilterConfig };
        // A script without an initConfig function is skipped, since the not-found flag is false
        // and the default is null.
        handleJsFunction( "initConfig", null, false, function_param_arr );
    }

    @Override
    public void handleFilter( IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse, IFilterChain iFilterChain ) {
        Object[] function_param_arr = new Object[] { iHttpWebletRequest, iHttpWebletResponse, iFilterChain };
        // The return value is dropped and the Java side never calls the chain itself, so the chain
        // only continues if the script's handleFilter does so.
        handleJsFunction( "handleFilter", null, false, function_param_arr );
    }

    @Override
    public void destroy() {
        handleJsFunction( "destroy", null, false, new Object[0] );
    }

    /**
     * Looks up function_name in the script scope and calls it with the scope as this. With no such
     * function, handleJsFunction("x", "d", true, args) returns Integer 404, and with false it
     * returns "d". A function returning undefined also yields the default, and any other result is
     * converted with Context.jsToJava.
     */
    public Object handleJsFunction( String function_name, Object def_ret_obj, boolean fg_return_function_not_found, Object[] function_param_arr ) {
        Object ret_obj = def_ret_obj;
        try {
            System.out.println( "handleJsFunction: " + function_name + "++++++++++" );
            // For a missing name Rhino returns Scriptable.NOT_FOUND, which fails the instanceof
            // check just like a non-function property.
            Object get_fct = jsScope.get( function_name, jsScope );
            // If there is a function the function return object will be returned
            if ( get_fct instanceof Function ) {
                Function fct = ( Function )get_fct;
                Object result = fct.call( jsContext, jsScope, jsScope, function_param_arr );
                // Conversion of the return type to Java
                if( !( result instanceof Undefined ) ) {
                    ret_obj = Context.jsToJava( result, Object.class );
                }
            }
            else if( fg_return_function_not_found ) {
                ret_obj = Integer.valueOf( JsFilter.JS_FUNCTION_NOT_FOUND );
            }
        }
        catch( EvaluatorException ee ) {
            String jsfilter_full_path = JsFilterUtils.getJsFilterFullPath( jsfilter_prefix, jsfilter_package, jsfilter_name );
            throw new ServerScriptRtException(  createRhinoJsFilterScriptException( ee, "Bad return type for JsFilter " + jsfilter_full_path + " function " + function_name + ": " + ee.toString(), jsfilter_prefix,  jsfilter_package,  jsfilter_name, ee.lineNumber() )   );
        }
        catch( RhinoException re ) {
            throw new ServerScriptRtException( createRhinoJsFilterScriptException( re, this.jsfilter_prefix, this.jsfilter_package, this.jsfilter_name, re.lineNumber() ) );
        }
        return ret_obj;
    }

    /**
     * Creates the script exception with the given message.
     **/
    private RhinoJsFilterScriptException createRhinoJsFilterScriptException( Exception re, String exception_msg, String jsfilter_prefix, String jsfilter_package, String jsfilter_name, int line_number ) {
        // Passes the caller's message through unchanged, together with the exception, the three
        // path parts and the line number.
        LineNumberReader jsfilterScriptReader = new LineNumberReader( new StringReader( this.server_script ) );
        String curr_line_str = null;
        boolean fg_error_line_found = false;
        try {
            for( int i = 0; i < line_number; i++ ) {
                curr_line_str = jsfilterScriptReader.readLine();
            }
        }
        catch( IOException ioe ) {
            throw new WebletRtException( ioe );
        }
        return new RhinoJsFilterScriptException( re, jsfilter_prefix,  jsfilter_package,  jsfilter_name, line_number, exception_msg );
    }

    /**
     * Creates the script exception with an HTML message showing the failing script line.
     **/
    private RhinoJsFilterScriptException createRhinoJsFilterScriptException( Exception re, String jsfilter_prefix, String jsfilter_package, String jsfilter_name, int line_number ) {
        String exception_msg = "<h2>Server Script Exception:</h2><hr />";
        LineNumberReader jsfilterScriptReader = new LineNumberReader( new StringReader( this.server_script ) );
        String curr_line_str = null;
        boolean fg_error_line_found = false;
        try {
            for( int i = 0; i < line_number; i++ ) {
                curr_line_str = jsfilterScriptReader.readLine();
            }
        }
        catch( IOException ioe ) {
            throw new WebletRtException( ioe );
        }

        exception_msg = exception_msg
                + "Error in JsFilter: "
                + filter_name
                + "(" + JsFilterUtils.getJsFilterFullPath( jsfilter_prefix, jsfilter_package, jsfilter_name ) + ")"
                + " at line number: "
                + line_number
                + "<br /> Error message: "
                + unwrapException( re ).getMessage()
                + "<hr />Line Fragment:<br />"
                + curr_line_str;
        return new RhinoJsFilterScriptException( re, jsfilter_prefix,  jsfilter_package,  jsfilter_name, line_number, exception_msg );
    }


    /**
     * Peels wrappers recursively: a WrappedException gives its cause, a ServerScriptRtException
     * its root cause, a RhinoEcmaScriptException its originating exception. Any other type, or a
     * wrapper whose inner value is null, is returned as is; a WrappedException around an
     * IOException yields the IOException.
     */
    public Throwable unwrapException( Throwable ex ) {
        Throwable ret_ex = null;
        // The object from which we have to retrieve the error...
        if( ex instanceof WrappedException ) {
            ret_ex = ( ( WrappedException )ex ).getCause();
        }
        else if( ex instanceof ServerScriptRtException ) {
            ret_ex = ( ( ServerScriptRtException )ex ).getRootCause();
        }
        else if( ex instanceof RhinoEcmaScriptException ) {
            ret_ex = ( ( RhinoEcmaScriptException )ex ).getOriginatingException();
        }
        //Recursive call to get the root error exception...
        if ( ret_ex != null ) {
            ret_ex = unwrapException( ret_ex );
        }
        else {
            ret_ex = ex;
        }
        return ret_ex;
    }
}
