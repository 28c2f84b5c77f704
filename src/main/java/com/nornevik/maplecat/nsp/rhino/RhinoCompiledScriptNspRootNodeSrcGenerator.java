/*
 * Emits Java source for a generated page class whose page script is compiled once with the "js"
 * engine and then run as a CompiledScript on each request. handleNode writes the static fields and
 * the start of handleRequest, ending in an unterminated string expression assigning server_script.
 * Output written before handleAfterChildNodes becomes part of that expression.
 * handleAfterChildNodes closes the expression, compiles it inside the same first-request block,
 * and emits per-request code that builds bindings, evaluates the compiled script and flushes
 * output. Unlike the graal.js generator, no RhinoUtils binding is exposed, and the engine exists
 * only while compiling.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

public class RhinoCompiledScriptNspRootNodeSrcGenerator extends ANodeSrcGenerator
{

	@Override
	public void handleNode() 
	{
		this.handleNodeWithJs();
	}
	
	private void handleNodeWithJs()
	{
		// Both fields are static in the generated class; they are filled once, on the first
		// request, and shared by later ones.
		outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
		outBuildWriter.printlnRaw("\tprivate static CompiledScript compiledScript = null;");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		outBuildWriter.printlnRaw("\t{");
		outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
		outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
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
		outBuildWriter.printlnRaw("\t\t\tif(server_script == null)");
		outBuildWriter.printlnRaw("\t\t\t{");
		// As in the graal.js generator, the statement is left open so the following emitted lines
		// continue the string concatenation up to the end marker.
		outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
	}

	@Override
	public void handleAfterChildNodes() 
	{
		this.handleAfterChildNodesWithJs();
	}
	
	public void handleAfterChildNodesWithJs()
	{
		// Ends the concatenation. The engine lookup and compile that follow are emitted inside the
		// "server_script == null" block, so they run only on the first request.
		outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
		outBuildWriter.printlnRaw("\t\t\t\tScriptEngineManager scriptEngineManager = new ScriptEngineManager();");
		outBuildWriter.printlnRaw("\t\t\t\tScriptEngine scriptEngine = scriptEngineManager.getEngineByName(\"js\");");
		// The cast requires the "js" engine to implement javax.script.Compilable; otherwise the
		// generated code throws ClassCastException.
		outBuildWriter.printlnRaw("\t\t\t\tcompiledScript = ((Compilable) scriptEngine).compile(server_script);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\t} // if(server_script == null)");
		outBuildWriter.printlnRaw();
		// The bindings are built directly because the engine is not in scope outside the
		// first-request block. They carry the same names as the graal.js variant except
		// RhinoUtils.
		outBuildWriter.printlnRaw("\t\t\tSimpleBindings localScriptBindings = new SimpleBindings();");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageTagManager\", pageTagManager);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageExecContext\", pageExecContext);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"request\", request);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"response\", response);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"resOut\", resOut);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"weppliContext\", weppliContext);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageContext\", pageContext);");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"sessionContext\", request.getSessionContext());");
		outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"motorUtils\", MotorUtilsStaticRef.getStaticRef());");
		outBuildWriter.printlnRaw();
		// CompiledScript.eval uses these bindings as the engine scope for this run, so each
		// request sees only its own objects.
		outBuildWriter.printlnRaw("\t\t\tcompiledScript.eval(localScriptBindings);");
		outBuildWriter.printlnRaw();
		// Runs only when evaluation succeeds; a ScriptException is rethrown as
		// ServerScriptRtException without flushing.
		outBuildWriter.printlnRaw("\t\t\tresOut.flush();");
		outBuildWriter.printlnRaw("\t\t} // try");
		outBuildWriter.printlnRaw("\t\tcatch(ScriptException ese)");
		outBuildWriter.printlnRaw("\t\t{");
		outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(ese);");
		outBuildWriter.printlnRaw("\t\t} // catch(ScriptException ese)");
		outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
	}
}
