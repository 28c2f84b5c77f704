/*
 * Runs a custom page tag whose behaviour is written in server-side JavaScript under Rhino.
 * handleStartTag builds a scope, exposes the request, response, contexts and helper objects to it,
 * and evaluates the tag's script, which defines handler functions. Each later lifecycle step calls
 * the matching function by name and turns its return value into the tag's control code. The Rhino
 * Context entered during setup stays entered across the steps and is exited in handleEndTag, or at
 * once if setup fails, so the steps must run on one thread from start to end. Script output goes
 * through resOut and is flushed after setup and after each handler call.
 */
package com.nornevik.maplecat.nsp.jstag;

import com.nornevik.maplecat.jslib.Importer;
import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.maplecat.nsp.NspWritingBodyBufferImpl;
import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.rhino.RhinoNspWritingBodyBufferWrapper;
import com.nornevik.maplecat.nsp.rhino.RhinoUtils;
import com.nornevik.maplecat.nsp.rhino.fesiext.Database;
import com.nornevik.maplecat.nsp.rhino.fesiext.RowSet;
import com.nornevik.maplecat.page.PageContextImpl;
import com.nornevik.maplecat.page.PageExecContext;
import com.nornevik.maplecat.util.MotorUtilsStaticRef;
import com.nornevik.weppli.nsp.ntag.ITagContext;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JsTag extends ANspTag {

  /**
   * Sentinel step result meaning the named handler is not defined in the script; a handler that
   * itself returns 404 is read the same way.
   */
  public final static int JS_FUNCTION_NOT_FOUND   = 404;

  /**
   * Prefix and name come from initTagInfo, while the package is read from the tag attribute during
   * initScriptContext.
   */
  protected String tag_prefix = "";
  protected String tag_package = "";
  protected String tag_name = "";
  protected JsTagManager jsTagManager = null;
  
  /**
   * Entered Rhino context and the top-level scope holding the script's functions; both are set by
   * initScriptContext and used by every later step.
   */
  protected Context jsContext = null;
  protected Scriptable jsScope = null;
  protected NspWritingBodyBufferImpl resOut = null;

  @Override
  public void setTagContext(ITagContext iTagContext) {
    super.setTagContext(iTagContext);
  }

  public void initScriptContext() {
    System.out.println("weppliContext: " + weppliContext);

    tag_package = getTagAttr("tag_package");

    resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);

    PageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);
    PageExecContext pageExecContext = new PageExecContext();

    String server_script = "";
    try {
      server_script = weppliContext.getScriptForJsTag(tag_prefix, tag_package, tag_name);
      if (server_script == null) {
        throw new ServerScriptRtException(new RhinoJsTagScriptException(new Exception("JsTag Not Found."), tag_prefix, tag_package, tag_name, 0));
      }

    pageExecContext.setAttr("currOut", resOut);

    jsContext = Context.enter();
    jsContext.setOptimizationLevel(-1); // use intepretor instead of direct compile to java

    boolean fg_script_ready = false;
    try {
      // ImporterTopLevel lets the script use importPackage and importClass to reach Java classes.
      jsScope = new ImporterTopLevel(jsContext);

      // --- register object into jsScope
      ScriptableObject.defineClass(jsScope, Database.class);
      ScriptableObject.defineClass(jsScope, RowSet.class);

      // Each Java object is wrapped with javaToJS and bound as a global name the tag script can
      // use directly.
      ScriptableObject.putProperty(jsScope, "RhinoUtils", Context.javaToJS(RhinoUtils.instance, jsScope));
      ScriptableObject.putProperty(jsScope, "tagAttrContext", Context.javaToJS(tagAttrContext, jsScope));
      ScriptableObject.putProperty(jsScope, "tagContext", Context.javaToJS(tagContext, jsScope));
      ScriptableObject.putProperty(jsScope, "thisTag", Context.javaToJS(this, jsScope));

      ScriptableObject.putProperty(jsScope, "request", Context.javaToJS(request, jsScope));
      ScriptableObject.putProperty(jsScope, "response", Context.javaToJS(response, jsScope));

      // The script writes through a wrapper over resOut, so its output lands in the same buffer
      // that is flushed below and after each handler.
      ScriptableObject.putProperty(jsScope, "resOut", Context.javaToJS(new RhinoNspWritingBodyBufferWrapper(resOut), jsScope));

      ScriptableObject.putProperty(jsScope, "weppliContext", Context.javaToJS(weppliContext, jsScope));

      ScriptableObject.putProperty(jsScope, "pageContext", Context.javaToJS(pageContext, jsScope));

      ScriptableObject.putProperty(jsScope, "sessionContext", Context.javaToJS(request.getSessionContext(), jsScope));

      ScriptableObject.putProperty(jsScope, "motorUtils", Context.javaToJS(MotorUtilsStaticRef.getStaticRef(), jsScope));

      // resolve imports of the script, then run it
      Importer importer = new Importer();
      importer.doImport(jsContext, jsScope, weppliContext, server_script, JsTagUtils.getJsTagFullName(tag_prefix, tag_package, tag_name));

      // Top-level evaluation runs the script once and leaves its function declarations in jsScope,
      // where handleTagStep looks them up; the flag is set only after this succeeds.
      jsContext.evaluateString(jsScope, server_script, "server_script", 1, null);
      fg_script_ready = true;

    } catch(IllegalAccessException iae) {
      throw new ServerScriptRtException(iae);
    } catch(InstantiationException ie) {
      throw new ServerScriptRtException(ie);
    } catch(InvocationTargetException ite) {
      throw new ServerScriptRtException(ite);
    } finally {
      // On any failure the context is exited here, since handleEndTag may never run; on success it
      // stays entered for the later steps.
      if (!fg_script_ready) {
        Context.exit();
      }
    }
    resOut.flush();

    } catch (RhinoException re) {
       // Rhino errors from import or evaluation land here after the inner finally has already
       // exited the context, and the script's line number is attached.
       throw new ServerScriptRtException(new RhinoJsTagScriptException(re, tag_prefix, tag_package, tag_name, re.lineNumber()));
    } // try - catch
  } // initScriptContext()

  public void initTagInfo(JsTagManager jsTagManager, String tag_prefix, String tag_name) {
    this.tag_prefix = tag_prefix;
    this.tag_name = tag_name;
    this.jsTagManager = jsTagManager;
  }

  /**
   * Looks up function_name in the scope and calls it with no arguments and the scope as this. A
   * missing or non-function name yields def_ret_type, or JS_FUNCTION_NOT_FOUND when
   * fg_return_function_not_found is set. An undefined return also keeps def_ret_type; any other
   * value is converted to int, so a handler returning 2 gives 2.
   */
  public int handleTagStep(String function_name, int def_ret_type, boolean fg_return_function_not_found) {
    int ret_int = def_ret_type;
    try {
      Object get_fct = jsScope.get(function_name, jsScope);

      if (get_fct instanceof Function) {
        Function fct = (Function)get_fct;
        Object result = fct.call(jsContext, jsScope, jsScope, new Object[0]);
        // Sends what the function wrote, before the tag body or the next step.
        resOut.flush();

        if (!(result instanceof Undefined)) {
          ret_int = (Integer)(Context.jsToJava(result, int.class));
        }
      } else {
        if (fg_return_function_not_found) {
          ret_int = JS_FUNCTION_NOT_FOUND;
        }
      }
      return ret_int;
    } catch(EvaluatorException ee) {
      String err_msg = "Bad return type for tag " + JsTagUtils.getJsTagFullName(tag_prefix, tag_package, tag_name) + " function " + function_name + ": " + ee.toString();
      throw new ServerScriptRtException(err_msg);
    } catch (RhinoException re) {
      throw new ServerScriptRtException(new RhinoJsTagScriptException(re, tag_prefix, tag_package, tag_name, re.lineNumber()));
    }
  }

  // methods for jsscript

  //JsTag.handleStartTag
  @Override
  public int handleStartTag() {
    // Setup must come before the first handler call, since handleTagStep needs jsContext and
    // jsScope.
    initScriptContext();
    
    return handleTagStep("handleStartTag", CONT_EVAL, false);
  } // handleStartTag()

  //JsTag.handleBeforeBodyEval
  @Override
  public int handleBeforeBodyEval() {
    return handleTagStep("handleBeforeBodyEval", CONT_EVAL, false);
  }

  //JsTag.handleAfterBodyEval
  @Override
  public int handleAfterBodyEval() {
    // Passing true lets a missing handleAfterBodyEval be told apart from one that returns
    // CONT_EVAL.
    int ret_int = handleTagStep("handleAfterBodyEval", CONT_EVAL, true);
    // With no script handler, the default prints the buffered body to the parent buffer when
    // fg_print_body_after_body_eval is set, and returns CONT_EVAL.
    if (ret_int == JS_FUNCTION_NOT_FOUND) { 
      if (fg_print_body_after_body_eval) {
        getParentBodyBuffer().print(bodyBuffer.getBufferAsStr());
      } // print body if default out func
      ret_int = CONT_EVAL;
    }
    return ret_int;
  }

  //JsTag.handleEndTag
  @Override
  public int handleEndTag() {
    int ret_int;
    try {
      // The context entered in initScriptContext is released even when the handler throws.
      ret_int = handleTagStep("handleEndTag", CONT_EVAL, false);
    } finally {
      Context.exit();
    }

    return ret_int;
  }

}
