/*
 * Emits, as raw Java source text, the request handler of a generated page class that runs the
 * page's server script through javax.script engines. handleNode opens the handler and leaves an
 * unfinished string assignment to server_script. handleAfterChildNodes must come after it, closing
 * that assignment and writing the rest, so text written between the two calls forms the script.
 * Only the script text is kept across requests. Every request transpiles it as TypeScript on the
 * "JavaScript" engine, trims the output, and runs it on the "graal.js" engine with host objects
 * bound, rethrowing a ScriptException wrapped in ServerScriptRtException.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

/**
 * Generates page-specific Java source and outputs it to the specified Writer object.
 *
 */
public class JdkJsNspRootNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		handleNodeWithJs();
	}

	/**
	 * Writes the first half of the handler. The method, try block, if block and server_script
	 * expression it opens are closed only by handleAfterChildNodes.
	 */
	private void handleNodeWithJs()
	{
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
		// Left without a semicolon, so script fragments written before handleAfterChildNodes join
		// the "" as further string terms.
		outBuildWriter.printlnRaw("				server_script = \"\" // SERVER_SCRIPT_START_MARKER");
	}

	@Override
	public void handleAfterChildNodes()
	{
		handleAfterChildNodesWithJs();
	}

	public void
	handleAfterChildNodesWithJs()
	{
		outBuildWriter.printlnRaw("				; // SERVER_SCRIPT_END_MARKER");
		outBuildWriter.printlnRaw();
		// The if block closes right after the assignment, so everything below, transpiling
		// included, runs on every request and not just the first.
		outBuildWriter.printlnRaw("			} // if(server_script == null)");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			ScriptEngineManager scriptEngineManager = new ScriptEngineManager();");
		// getEngineByName returns null when no engine is registered under that name.
		outBuildWriter.printlnRaw("			ScriptEngine scriptEngineTs = scriptEngineManager.getEngineByName(\"JavaScript\");");
		outBuildWriter.printlnRaw("			Bindings localScriptBindingsTs = scriptEngineTs.createBindings();");
		// The same bindings object is passed to all three evals. The final expression therefore
		// runs against the bindings in which typescript.js and tsc_options.js were evaluated,
		// reading ts and transpileOptions from them and server_script from here.
		outBuildWriter.printlnRaw("			localScriptBindingsTs.put(\"server_script\", server_script);");
		outBuildWriter.printlnRaw("			String typescript_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"typescript.js\");");
		// These prints write both library sources, the transpiled text and the index of "use
		// strict" to standard output on every request.
		outBuildWriter.printlnRaw("				System.out.println(typescript_js);");
		outBuildWriter.printlnRaw("			scriptEngineTs.eval(typescript_js, localScriptBindingsTs);");
		outBuildWriter.printlnRaw("			String tsc_options_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"tsc_options.js\");");
		outBuildWriter.printlnRaw("				System.out.println(tsc_options_js);");
		outBuildWriter.printlnRaw("			scriptEngineTs.eval(tsc_options_js, localScriptBindingsTs);");
		outBuildWriter.printlnRaw("				System.out.println(\"transpiling...\");");
		outBuildWriter.printlnRaw("			String server_script_ts = scriptEngineTs.eval(\"ts.transpileModule(server_script, transpileOptions).outputText;\", localScriptBindingsTs).toString();");
		outBuildWriter.printlnRaw("				System.out.println(\"start: \" + server_script_ts.indexOf(\"use strict\"));");
		outBuildWriter.printlnRaw("				System.out.println(\"<%\" + server_script_ts + \"%>\");");
		// Keeps the characters from index 78 up to, but not including, the last "});", and throws
		// if the text is too short or lacks "});". No source map is extracted, so errors carry
		// only the engine's own line numbers.
		outBuildWriter.printlnRaw("				server_script_ts = server_script_ts.substring(78, server_script_ts.lastIndexOf(\"});\"));");
		outBuildWriter.printlnRaw();
		// The page script runs on a second engine with fresh bindings, so nothing defined during
		// transpiling is visible to it.
		outBuildWriter.printlnRaw("			ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(\"graal.js\");");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			Bindings localScriptBindings = scriptEngine.createBindings();");
		// These names become globals of the page script. No dbman, mgodb or RhinoUtils are bound
		// here, and no helper libraries are evaluated first.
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
		outBuildWriter.printlnRaw("			scriptEngine.eval(server_script_ts, localScriptBindings);");
		outBuildWriter.printlnRaw();
		// Reached only when the script completes; on a ScriptException the buffered output is not
		// flushed here.
		outBuildWriter.printlnRaw("			resOut.flush();");
		outBuildWriter.printlnRaw("		} // try");
		outBuildWriter.printlnRaw("		catch(ScriptException se)");
		outBuildWriter.printlnRaw("		{");
		// Only ScriptException is caught and wrapped; any other exception from the handler
		// propagates unchanged.
		outBuildWriter.printlnRaw("			throw new ServerScriptRtException(se);");
		outBuildWriter.printlnRaw("		} // catch(ScriptException se)");
		outBuildWriter.printlnRaw("	} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
	}
}
