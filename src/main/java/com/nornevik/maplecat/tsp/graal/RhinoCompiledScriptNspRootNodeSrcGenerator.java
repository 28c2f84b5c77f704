/*
 * Emits, as raw Java source text, the request handler of a page class that runs the whole page as
 * one server-side JavaScript program. handleNode writes two static fields and the start of
 * handleRequest, stopping inside an unfinished assignment to server_script. Whatever is written
 * for the child nodes lands inside that string expression, and handleAfterChildNodes closes it,
 * compiles the script and emits its per-request evaluation. The two halves open and close the same
 * method, try block and if block, so handleNode must run first and handleAfterChildNodes once
 * after it.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

public class RhinoCompiledScriptNspRootNodeSrcGenerator extends ANodeSrcGenerator
{

	public RhinoCompiledScriptNspRootNodeSrcGenerator()
	{
		
	} // public RhinoCompiledScriptNspRootNodeSrcGenerator()
	
	
	@Override
	public void handleNode()
	{
		handleNodeWithJs();
	} // public void handleNode()
	
	
	private void handleNodeWithJs()
	{
		// Static in the generated class, so the script text and its compiled form are built on the
		// first request and then shared by every instance and every later request.
		outBuildWriter.printlnRaw("	private static String server_script = null;");
		outBuildWriter.printlnRaw("	private static CompiledScript compiledScript = null;");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("	public void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		outBuildWriter.printlnRaw("	{");
		outBuildWriter.printlnRaw("		IWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		outBuildWriter.printlnRaw("		IHttpWebletRequest request = iHttpWebletRequest;");
		outBuildWriter.printlnRaw("		IHttpWebletResponse response = iHttpWebletResponse;");
		outBuildWriter.printlnRaw("		NspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
		outBuildWriter.printlnRaw("		PageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
		outBuildWriter.printlnRaw("		PageExecContext pageExecContext = new PageExecContext();");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("		try");
		outBuildWriter.printlnRaw("		{");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			pageExecContext.setAttr(\"currOut\", resOut);");
		
		
		
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			if(server_script == null)");
		outBuildWriter.printlnRaw("			{");
		// The emitted statement has no semicolon, so text written for the child nodes continues
		// this string expression until the terminator emitted by handleAfterChildNodesWithJs.
		outBuildWriter.printlnRaw("				server_script = \"\" // SERVER_SCRIPT_START_MARKER");
	} // private void handleNodeWithJs()
	
	
	
	@Override
	public void handleAfterChildNodes()
	{
		handleAfterChildNodesWithJs();
	} // public void handleAfterChildNodes()
	
	
	public void handleAfterChildNodesWithJs()
	{
		// Ends the server_script expression, then compiles it once through the engine registered
		// under the name "js", which must implement Compilable for the cast to succeed.
		outBuildWriter.printlnRaw("				; // SERVER_SCRIPT_END_MARKER");
		outBuildWriter.printlnRaw("				ScriptEngineManager scriptEngineManager = new ScriptEngineManager();");
		outBuildWriter.printlnRaw("				ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(\"js\");");
		outBuildWriter.printlnRaw("				compiledScript = ((Compilable) scriptEngine).compile(server_script);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			} // if(server_script == null)");
		outBuildWriter.printlnRaw();
		// Bindings are rebuilt on every request, so the one shared compiled script sees that
		// request's objects under these names.
		outBuildWriter.printlnRaw("			SimpleBindings localScriptBindings = new SimpleBindings();");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"pageTagManager\", pageTagManager);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"pageExecContext\", pageExecContext);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"request\", request);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"response\", response);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"resOut\", resOut);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"weppliContext\", weppliContext);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"pageContext\", pageContext);");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"sessionContext\", request.getSessionContext());");
		outBuildWriter.printlnRaw("			localScriptBindings.put(\"motorUtils\", MotorUtilsStaticRef.getStaticRef());");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			compiledScript.eval(localScriptBindings);");
		outBuildWriter.printlnRaw();
		// Flushing happens only when eval returns normally; a ScriptException skips it and is
		// rethrown wrapped in ServerScriptRtException.
		outBuildWriter.printlnRaw("			resOut.flush();");
		outBuildWriter.printlnRaw("		} // try");
		outBuildWriter.printlnRaw("		catch(ScriptException ese)");
		outBuildWriter.printlnRaw("		{");
		outBuildWriter.printlnRaw("			throw new ServerScriptRtException(ese);");
		outBuildWriter.printlnRaw("		} // catch(ScriptException ese)");
		outBuildWriter.printlnRaw("	} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
	} // public void handleAfterChildNodesWithJs()
	
	
} // public class RhinoCompiledScriptNspRootNodeSrcGenerator extends ANodeSrcGenerator
