/*
 * Emits, as raw Java source text, the request handler of a generated page class that runs the
 * page's server script on GraalJS. handleNode writes static fields and opens handleRequest, ending
 * inside an unfinished string assignment. handleAfterChildNodes must come after it: it closes that
 * assignment and writes the rest, so any text written between the two calls becomes the script. On
 * the first request the generated code transpiles the script as TypeScript, keeps its base64
 * source map, and builds a shared Engine and Source. Every request then runs helpers and the
 * script in a new Context, and a PolyglotException is rethrown with a source-mapped line number.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

/**
 * Generates page-specific Java source and outputs it to the specified Writer object.
 *
 */
public class GraalNspRootNodeSrcGenerator extends ANodeSrcGenerator
{
	/**
	 * Writes the first half of the generated handler. The method, try block, if block and
	 * server_script expression it leaves open are closed only by handleAfterChildNodes.
	 */
	@Override
	public void handleNode()
	{
		handleNodeWithJs();
	}

	private void handleNodeWithJs()
	{
		// The generated fields are static, so every instance of the generated class shares them
		// across requests. All of them are filled once inside the server_script == null block and
		// are read on later requests.
		outBuildWriter.printlnRaw("	private static String server_script = null;");
		outBuildWriter.printlnRaw("	private static String server_script_ts = null;");
		outBuildWriter.printlnRaw("	private static String source_map_json_b64 = null;");
		outBuildWriter.printlnRaw("	private static Engine eng = null;");
		outBuildWriter.printlnRaw("	private static Source src = null;");
		outBuildWriter.printlnRaw("	private static String maplecat_func_js = null;");
		outBuildWriter.printlnRaw("	private static String mongodb_func_js = null;");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("	public void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		outBuildWriter.printlnRaw("	{");
		outBuildWriter.printlnRaw("		IWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		outBuildWriter.printlnRaw("		IHttpWebletRequest request = iHttpWebletRequest;");
		outBuildWriter.printlnRaw("		IHttpWebletResponse response = iHttpWebletResponse;");
		// resOut buffers the page body. It is also stored in pageExecContext as "currOut" and
		// bound to the scripts as resOut, and it reaches the response only when flushed at the end
		// of the try block.
		outBuildWriter.printlnRaw("		NspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
		outBuildWriter.printlnRaw("		PageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
		outBuildWriter.printlnRaw("		PageExecContext pageExecContext = new PageExecContext();");
		outBuildWriter.printlnRaw("		DbManager dbman = new DbManager(weppliContext);");
		outBuildWriter.printlnRaw("		MongoDbManager mgodb = new MongoDbManager(weppliContext);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("		try");
		outBuildWriter.printlnRaw("		{");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			pageExecContext.setAttr(\"currOut\", resOut);");
		outBuildWriter.printlnRaw();
		// The null check makes transpiling and setup run only on the first request the class
		// handles. Later requests go straight to building a Context.
		outBuildWriter.printlnRaw("			if(server_script == null)");
		outBuildWriter.printlnRaw("			{");
		// The generated statement is left without its semicolon. Script fragments written between
		// this call and handleAfterChildNodes are appended to the "" as further string terms, and
		// the END marker line supplies the closing ";".
		outBuildWriter.printlnRaw("				server_script = \"\" // SERVER_SCRIPT_START_MARKER");
	}

	/**
	 * Writes the second half of the handler and must run after handleNode, whose open blocks and
	 * expression it closes.
	 */
	@Override
	public void handleAfterChildNodes()
	{
		handleAfterChildNodesWithJs();
	}

	public void handleAfterChildNodesWithJs()
	{
		// Ends the expression opened by the START marker, so server_script holds the whole
		// concatenated page script.
		outBuildWriter.printlnRaw("				; // SERVER_SCRIPT_END_MARKER");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("				Map<String, String> options = new HashMap<>();");
		outBuildWriter.printlnRaw("				options.put(\"js.ecmascript-version\", \"2021\");");
		// cx_ts is a standalone Context used only to run the TypeScript compiler. It does not use
		// the shared Engine built further down.
		outBuildWriter.printlnRaw("				Context cx_ts = ");
		outBuildWriter.printlnRaw("					Context.newBuilder(\"js\")");
		outBuildWriter.printlnRaw("					.allowHostAccess(HostAccess.ALL)");
		outBuildWriter.printlnRaw("					.allowHostClassLookup(s -> true)");
		outBuildWriter.printlnRaw("					.allowExperimentalOptions(true)");
		outBuildWriter.printlnRaw("					.allowIO(true)");
		outBuildWriter.printlnRaw("					.options(options)");
		outBuildWriter.printlnRaw("					.build();");
		outBuildWriter.printlnRaw();
		// The transpile expression below reads server_script, ts and transpileOptions as globals.
		// server_script is put here, while ts and transpileOptions must come from typescript.js
		// and tsc_options.js, which is why both are evaluated first.
		outBuildWriter.printlnRaw("				cx_ts.getBindings(\"js\").putMember(\"server_script\", server_script);");
		outBuildWriter.printlnRaw("				String typescript_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"typescript.js\");");
		outBuildWriter.printlnRaw("				cx_ts.eval(\"js\", typescript_js);");
		outBuildWriter.printlnRaw("				String tsc_options_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"tsc_options.js\");");
		outBuildWriter.printlnRaw("				cx_ts.eval(\"js\", tsc_options_js);");
		// On the first request these prints write the transpiled text and the index of "use
		// strict" to standard output.
		outBuildWriter.printlnRaw("				System.out.println(\"transpiling...\");");
		outBuildWriter.printlnRaw("				server_script_ts = cx_ts.eval(\"js\", \"ts.transpileModule(server_script, transpileOptions).outputText;\").toString();");
		outBuildWriter.printlnRaw("				System.out.println(\"start: \" + server_script_ts.indexOf(\"use strict\"));");
		outBuildWriter.printlnRaw("				System.out.println(\"<%\" + server_script_ts + \"%>\");");
		outBuildWriter.printlnRaw("				String source_map_marker=\"//# sourceMappingURL=data:application/json;base64,\";");
		// The source map is cut from the untrimmed output, starting right after the data-URL
		// prefix and running to the end of the text. This happens before the trim below shortens
		// server_script_ts.
		outBuildWriter.printlnRaw("				source_map_json_b64 = server_script_ts.substring(server_script_ts.indexOf(source_map_marker) + source_map_marker.length());");
		// Keeps the characters from index 78 up to, but not including, the last "});". If the
		// output is shorter than 78 characters or lacks "});", substring throws. Error positions
		// reported later are positions in this trimmed text.
		outBuildWriter.printlnRaw("				server_script_ts = server_script_ts.substring(78, server_script_ts.lastIndexOf(\"});\"));");
		outBuildWriter.printlnRaw("				maplecat_func_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"maplecat_func.js\");");
		outBuildWriter.printlnRaw("				mongodb_func_js = weppliContext.getHostContext().getMotorContext().getScriptForJsLib(\"mongodb_func.js\");");
		// eng and src are built once and kept in statics, so each request's Context shares the
		// engine and evaluates the same Source object. The catch block also compares stack frame
		// sources against src.
		outBuildWriter.printlnRaw("				eng = Engine.newBuilder().allowExperimentalOptions(true).build();");
		outBuildWriter.printlnRaw("				src = Source.create(\"js\", server_script_ts);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			} // if(server_script == null)");
		outBuildWriter.printlnRaw();
		// A fresh Context per request keeps one page run's globals apart from the next, while
		// .engine(eng) attaches the shared engine.
		outBuildWriter.printlnRaw("			Map<String, String> options = new HashMap<>();");
		outBuildWriter.printlnRaw("			options.put(\"js.ecmascript-version\", \"2021\");");
		outBuildWriter.printlnRaw("			Context cx =");
		outBuildWriter.printlnRaw("				Context.newBuilder(\"js\")");
		outBuildWriter.printlnRaw("				.engine(eng)");
		outBuildWriter.printlnRaw("				.allowHostAccess(HostAccess.ALL)");
		outBuildWriter.printlnRaw("				.allowHostClassLookup(s -> true)");
		outBuildWriter.printlnRaw("				.allowExperimentalOptions(true)");
		outBuildWriter.printlnRaw("				.allowIO(true)");
		outBuildWriter.printlnRaw("				.options(options)");
		outBuildWriter.printlnRaw("				.build();");
		outBuildWriter.printlnRaw();
		// Each putMember makes a host object a global under that name for maplecat_func.js,
		// mongodb_func.js and the page script alike.
		outBuildWriter.printlnRaw("			Value localScriptBindings = cx.getBindings(\"js\");");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"RhinoUtils\", RhinoUtils.instance);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"pageTagManager\", pageTagManager);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"pageExecContext\", pageExecContext);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"dbman\", dbman);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"mgodb\", mgodb);");
		outBuildWriter.printlnRaw();
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"request\", request);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"response\", response);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"resOut\", resOut);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"weppliContext\", weppliContext);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"pageContext\", pageContext);");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"sessionContext\", request.getSessionContext());");
		outBuildWriter.printlnRaw("			localScriptBindings.putMember(\"motorUtils\", MotorUtilsStaticRef.getStaticRef());");
		outBuildWriter.printlnRaw();
		// The two helper scripts run first, in this order, so whatever they define exists before
		// the page script is evaluated.
		outBuildWriter.printlnRaw("			cx.eval(\"js\", maplecat_func_js);");
		outBuildWriter.printlnRaw("			cx.eval(\"js\", mongodb_func_js);");
		outBuildWriter.printlnRaw("			cx.eval(src);");
		outBuildWriter.printlnRaw();
		// Reached only when the script completes; on an exception the buffered output is not
		// flushed here.
		outBuildWriter.printlnRaw("			resOut.flush();");
		outBuildWriter.printlnRaw("		} // try");
		outBuildWriter.printlnRaw("		catch(PolyglotException pe)");
		outBuildWriter.printlnRaw("		{");
		// -1 means no line was found, and it stays -1 if any step in the inner try throws.
		outBuildWriter.printlnRaw("			int line_no = -1;");
		outBuildWriter.printlnRaw("			try");
		outBuildWriter.printlnRaw("			{");
		// getSourceLocation can return null. In that case the loop takes the first guest frame
		// whose location lies in src itself, so frames from the helper scripts are never chosen.
		outBuildWriter.printlnRaw("				SourceSection sourceSection = pe.getSourceLocation();");
		// An exception thrown by Java code the page called (a SQLException from dbman, say) has no
		// location of its own: the page's innermost script frame gives it.
		outBuildWriter.printlnRaw("				for (PolyglotException.StackFrame frame : pe.getPolyglotStackTrace()) { if (sourceSection == null && frame.isGuestFrame() && frame.getSourceLocation() != null && src.equals(frame.getSourceLocation().getSource())) sourceSection = frame.getSourceLocation(); }");
		// The base64 map saved on the first request is decoded to JSON and then queried with the
		// start line and column of the chosen section.
		outBuildWriter.printlnRaw("				String source_map_json = (new Base64Decoder(source_map_json_b64)).processString();");
		outBuildWriter.printlnRaw("				SourceMap sourceMap = new SourceMapImpl(source_map_json);");
		outBuildWriter.printlnRaw("				Mapping mapping = sourceMap.getMapping(sourceSection.getStartLine(), sourceSection.getStartColumn());");
		outBuildWriter.printlnRaw("				line_no = mapping.getSourceLine() + 1;");
		// Any exception here, such as a null sourceSection or a map that cannot be decoded, is
		// swallowed. The original error is then still thrown, with line_no -1.
		outBuildWriter.printlnRaw("			} catch(Exception e) {}; // try");
		// The PolyglotException and the line number travel together in GraalEcmaScriptException,
		// which is wrapped in ServerScriptRtException.
		outBuildWriter.printlnRaw("			throw new ServerScriptRtException(new GraalEcmaScriptException(pe, line_no));");
		outBuildWriter.printlnRaw("		} // catch(ScriptException se)");
		outBuildWriter.printlnRaw("	} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
	}
}
