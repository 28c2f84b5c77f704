/*
 * Generates the Java source of a page's request handler around the server script collected from
 * child nodes. handleNode must run before the child generators and handleAfterChildNodes after
 * them. The first opens the method, its try block and a string assignment left unterminated; the
 * second terminates that assignment and emits the Rhino setup, evaluation and exception mapping.
 * Both write verbatim through outBuildWriter.printlnRaw, so the tabs in each string set the
 * generated indentation.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

public class RhinoNspRootNodeSrcGenerator extends ANodeSrcGenerator {
	@Override
	public void handleNode() {
		handleNodeWithJs();
	}

	private void handleNodeWithJs() {
		// server_script is emitted static, so the script text is assembled once per generated
		// class, on its first request, and reused by every later request.
		outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
		outBuildWriter.printlnRaw("\tprivate static CompiledScript compiledScript = null;");
		outBuildWriter.printlnRaw();

		outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		outBuildWriter.printlnRaw("\t{");
		outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
		outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
		// Scripts never see this raw buffer directly, only the RhinoNspWritingBodyBufferWrapper
		// bound to "resOut" further down.
		outBuildWriter.printlnRaw("\t\tNspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
		outBuildWriter.printlnRaw("\t\tPageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
		outBuildWriter.printlnRaw("\t\tPageExecContext pageExecContext = new PageExecContext();");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\ttry");
		outBuildWriter.printlnRaw("\t\t{");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\tpageExecContext.setAttr(\"currOut\", resOut);");
		outBuildWriter.printlnRaw();
		// This null check makes the assembly run only once; later requests skip straight to
		// evaluation.
		outBuildWriter.printlnRaw("\t\t\tif(server_script == null)");
		outBuildWriter.printlnRaw("\t\t\t{");

		// The statement ends without a semicolon, so the lines emitted by child generators
		// continue this expression until handleAfterChildNodesWithJs emits the closing ";".
		outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
	} // private void handleNodeWithJs()


	@Override
	public void handleAfterChildNodes() {
		handleAfterChildNodesWithJs();
	}

	public void handleAfterChildNodesWithJs() {
		// Terminates the expression left open by handleNodeWithJs, then closes the null-check
		// block.
		outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t} // if(server_script == null)");

		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\tContext jsContext = Context.enter();");
		// Level -1 makes Rhino interpret the script instead of compiling it to Java classes.
		outBuildWriter.printlnRaw("\t\t\tjsContext.setOptimizationLevel(-1);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\ttry");
		outBuildWriter.printlnRaw("\t\t\t{");
		outBuildWriter.printlnRaw("\t\t\t\tScriptable jsScope = jsContext.initStandardObjects();");
		outBuildWriter.printlnRaw();
		// defineClass is the call that throws the three checked exceptions caught below.
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.defineClass(jsScope, com.nornevik.maplecat.nsp.rhino.fesiext.Database.class);");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.defineClass(jsScope, com.nornevik.maplecat.nsp.rhino.fesiext.RowSet.class);");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"RhinoUtils\", Context.javaToJS(RhinoUtils.instance, jsScope));");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageTagManager\", Context.javaToJS(pageTagManager, jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageExecContext\", Context.javaToJS(pageExecContext, jsScope));");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"request\", Context.javaToJS(request, jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"response\", Context.javaToJS(response, jsScope));");
		// The wrapper's print(Object) formats Doubles through RhinoUtils, so a JS number 3 prints
		// as "3" and not "3.0".
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"resOut\", Context.javaToJS(new RhinoNspWritingBodyBufferWrapper(resOut), jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"weppliContext\", Context.javaToJS(weppliContext, jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageContext\", Context.javaToJS(pageContext, jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"sessionContext\", Context.javaToJS(request.getSessionContext(), jsScope));");
		outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"motorUtils\", Context.javaToJS(MotorUtilsStaticRef.getStaticRef(), jsScope));");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t\tImporter importer = new Importer();");
		// Runs before evaluation, with the same context, scope, script text and source name.
		outBuildWriter.printlnRaw("\t\t\t\timporter.doImport(jsContext, jsScope, weppliContext, server_script, \"server_script\");");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t\tjsContext.evaluateString(jsScope, server_script, \"server_script\", 1, null);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t} // try");
		outBuildWriter.printlnRaw("\t\t\tcatch(IllegalAccessException iae)");
		outBuildWriter.printlnRaw("\t\t\t{");
		outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(iae);");
		outBuildWriter.printlnRaw("\t\t\t} // catch(IllegalAccessException iae)");
		outBuildWriter.printlnRaw("\t\t\tcatch(InstantiationException ie)");
		outBuildWriter.printlnRaw("\t\t\t{");
		outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(ie);");
		outBuildWriter.printlnRaw("\t\t\t} // catch(InstantiationException ie)");
		outBuildWriter.printlnRaw("\t\t\tcatch(InvocationTargetException ite)");
		outBuildWriter.printlnRaw("\t\t\t{");
		outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(ite);");
		outBuildWriter.printlnRaw("\t\t\t} // catch(InvocationTargetException ite)");
		outBuildWriter.printlnRaw("\t\t\tfinally");
		outBuildWriter.printlnRaw("\t\t\t{");
		// Pairs with Context.enter, so the thread's context is released even when class definition
		// or evaluation throws.
		outBuildWriter.printlnRaw("\t\t\t\tContext.exit();");
		outBuildWriter.printlnRaw("\t\t\t} // finally");
		outBuildWriter.printlnRaw();
		// Not reached when the script throws, because the exception leaves the try block first.
		outBuildWriter.printlnRaw("\t\t\tresOut.flush();");

		outBuildWriter.printlnRaw("\t\t} // try");
		// A RhinoException from evaluation is not one of the inner catches, so it passes through
		// the inner finally and is rewrapped here with its script line number.
		outBuildWriter.printlnRaw("\t\tcatch(RhinoException re)");
		outBuildWriter.printlnRaw("\t\t{");
		outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(new RhinoEcmaScriptException(re, re.lineNumber()));");
		outBuildWriter.printlnRaw("\t\t} // catch(RhinoException re)");

		outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
	}
} // public class RhinoNspRootNodeSrcGenerator extends ANodeSrcGenerator
