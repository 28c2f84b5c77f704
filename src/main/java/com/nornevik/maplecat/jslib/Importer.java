package com.nornevik.maplecat.jslib;

import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.SrcParseRtException;
import com.nornevik.maplecat.nsp.rhino.RhinoEcmaScriptException;
import com.nornevik.weppli.IJsScriptContext;
import com.nornevik.weppli.WebletRtException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import jp.nihonsoft.util.GenUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Importer for Jslet JavaScript import.
 */
public class Importer {
	
	/**
	 * One parser instance is shared by all lines and by recursive calls. This works because each
	 * parse finishes before the next one starts.
	 */
	protected ImportSrcCommentDirectiveNodeParser importSrcDirectiveNodeParser = new ImportSrcCommentDirectiveNodeParser();
	// JsLib sources already imported
	protected Vector script_src_vec = new Vector();
	
	/**
	 * Entry point of jslet import facility.
	 * 
	 * @param script_str Input/Source/Target JavaScript.
	 * @param script_src Path of the original resource.
	 */
	public void doImport(Context jsContext, Scriptable jsScope, IJsScriptContext jsScriptContext,
			String script_str, String script_src) {
		// By default, scanning stops after three lines that are neither directives nor //#page.
		doImport(jsContext, jsScope, jsScriptContext, script_str, script_src, 3);
	}

	/*
	 * Evaluates every JsLib named by a //#import line and imports its own imports recursively.
	 * Scanning stops once more than line_skip_count lines that neither contain //#import
	 * nor start with //#page have been read.
	 */
	public void doImport(Context jsContext, Scriptable jsScope, IJsScriptContext jsScriptContext,
			String script_str, String script_src, int line_skip_count) {
		
		LineNumberReader jsletScriptReader = new LineNumberReader(new StringReader(script_str));
		StringBuffer scriptStringBuffer = new StringBuffer(script_str);

		String curr_line_str = null;
		int curr_line_number = 0;
		int line_skipped_count = 0;
		try {
			while ((curr_line_str = jsletScriptReader.readLine()) != null) {
				++curr_line_number;
				if (curr_line_str.contains("//#import")) {
					String parse_str = null;
					// A trailing " // ln=[" annotation is cut off before parsing. Lines that
					// contain "//#import" but do not start with it once trimmed are neither parsed
					// nor counted as skipped.
					int debug_index = curr_line_str.indexOf(" // ln=[");
					if (debug_index != -1) {
						parse_str = curr_line_str.substring(0, debug_index).trim();
					} else {
						parse_str = curr_line_str.trim();
					}
					if (parse_str.startsWith("//#import")) {
						ImportSrcCommentDirectiveNodeImpl importSrcDirectiveNodeImpl = importSrcDirectiveNodeParser
								.parse(new StringBuffer(parse_str), script_src, curr_line_number, 0);
						String jslib_src = importSrcDirectiveNodeImpl
								.getAttribute("jslib_src");
						if (GenUtils.isSpecified(jslib_src)) {
							if (script_src_vec.indexOf(jslib_src) == -1) {
								// The source is recorded before its script is fetched and
								// evaluated. A cycle of imports therefore ends, and each JsLib
								// runs at most once per Importer instance.
								script_src_vec.add(jslib_src);
								String jslib_script = null;
								try {
									jslib_script = jsScriptContext.getScriptForJsLib(jslib_src);
								} catch (WebletRtException wre) {
									throw new ServerScriptRtException(new RhinoEcmaScriptException(wre, curr_line_number));
								}
								if (jslib_script != null) {
									// The library body runs before its own //#import lines are
									// followed, so its dependencies are evaluated after it.
									// An error in the library is reported at this //#import line; the
									// message names the library and its own line.
									try {
										jsContext.evaluateString(jsScope, jslib_script, jslib_src, 1, null);
									} catch (RhinoException re) {
										throw new ServerScriptRtException(new RhinoEcmaScriptException(re, curr_line_number));
									}
									doImport(jsContext, jsScope, jsScriptContext, jslib_script, jslib_src, line_skip_count);
								} else {
									String reason_str = "JsLib not found: " + jslib_src;
									String exception_msg = (new StringBuilder()).append("Parse exception at line ")
											.append(curr_line_number).append(", char_col(1).")
											.append(" Reason: ").append(reason_str).toString();
									String simple_msg = (new StringBuilder()).append("Parse exception. Reason: ")
											.append(reason_str).toString();
									throw new ServerScriptRtException(new RhinoEcmaScriptException(new SrcParseRtException(
											exception_msg,
											simple_msg,
											script_src,
											curr_line_number,
											1), curr_line_number));
								}
							}
						} else {
							String reason_str = "jslib_src not specified.";
							String exception_msg = (new StringBuilder()).append("Parse exception at line ")
									.append(curr_line_number).append(", char_col(1).")
									.append(" Reason: ").append(reason_str).toString();
							String simple_msg = (new StringBuilder()).append("Parse exception. Reason: ").append(reason_str)
									.toString();
							throw new ServerScriptRtException(new RhinoEcmaScriptException(new SrcParseRtException(exception_msg,
									simple_msg,
									script_src,
									curr_line_number,
									1), curr_line_number));
						}
					}
				} else {
					// //#page lines don't count toward the skipped lines
					if (curr_line_str.startsWith("//#page")) {
						continue;
					}
					// With a count of 3, the fourth line that is not a directive ends the scan.
					if (line_skipped_count < line_skip_count) {
						line_skipped_count += 1;
					} else {
						break;
					}
				}
			}
		} catch (ServerScriptRtException ssre) {
			// Each level rewraps the error with its own current line. A failure deep inside a
			// nested import is therefore reported at the outermost //#import line.
			Throwable causeException = ssre.getCause();
			if (causeException instanceof RhinoEcmaScriptException) {
				// set appropriate line number
				RhinoEcmaScriptException rese = (RhinoEcmaScriptException) causeException;
				throw new ServerScriptRtException(new RhinoEcmaScriptException((Exception) rese.getOriginatingException(), curr_line_number));
			} else {
				throw ssre;
			}
		} catch (IOException ioe) {
			throw new WebletRtException(ioe);
		}
	}
    
}
