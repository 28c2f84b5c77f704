package com.nornevik.maplecat.jsfilter;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

/**
 * RhinoJsFilterScriptException is an AEcmaScriptException specialized for JsFilter.
 * In addition to the originating Rhino exception, it carries information on the
 * JsFilter associated with the exception.
 */
public class RhinoJsFilterScriptException extends AEcmaScriptException {

	protected Exception rhinoException = null;
	private int line_number = -1;

	private String jsfilter_prefix = null;
	private String jsfilter_package = null;
	private String jsfilter_name = null;
	private String jsfilter_full_path = null;
	private String html_msg = null;

	/**
	 * Constructor with all needed information.
	 */
	public RhinoJsFilterScriptException(Exception re
			, String jsfilter_prefix
			, String jsfilter_package
			, String jsfilter_name
			, int line_number
			, String html_msg
	) {
		// re must not be null. Its message is joined to the suffix with no separator.
		super(re.getMessage() + "RhinoEcmaScriptException");
		rhinoException = re;
		this.line_number = line_number;

		this.jsfilter_prefix = jsfilter_prefix;
		this.jsfilter_package = jsfilter_package;
		this.jsfilter_name = jsfilter_name;

		// The full path is built once here, so the getter never recomputes it.
		this.jsfilter_full_path = JsFilterUtils.getJsFilterFullPath(jsfilter_prefix, jsfilter_package, jsfilter_name);

		// The line is recovered from the message only when the caller passed -1. An explicit line
		// number always wins.
		if (line_number == -1) {
			// try to recover the line number from the Rhino message
			String err_msg = re.getMessage();

			// lastIndexOf is used so that the last location marker in the message wins.
			int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
			if (line_number_start_marker != -1) {
				// 18 is the length of "(<Unknown Source>#", so the digits start right after it.
				// Example: "...(<Unknown Source>#42)" gives 42.
				int line_number_start_index = line_number_start_marker + 18;

				String line_number_str = err_msg.substring(line_number_start_index, err_msg.indexOf(")", line_number_start_index));
				try {
					this.line_number = Integer.parseInt(line_number_str);
				} catch (NumberFormatException nfe) {
					// Non-numeric text between the marker and ")" leaves the line unknown (-1)
					// rather than failing the constructor.
					this.line_number = -1;
				}
			}
		}
		this.html_msg = html_msg;
	}

	/**
	 * @return Full path of the jsfilter associated with the exception.
	 */
	public String getFullJsFilterPath() {
		return jsfilter_full_path;
	}

	/**
	 * @return JsFilter Prefix of the JsFilter that the exception is associated with.
	 */
	public String getJsfilter_prefix() {
		return jsfilter_prefix;
	}

	/**
	 * @return JsFilter Package of the JsFilter that the exception is associated with.
	 */
	public String getJsfilter_package() {
		return jsfilter_package;
	}

	/**
	 * @return JsFilter Name of the JsFilter that the exception is associated with.
	 */
	public String getJsfilter_name() {
		return jsfilter_name;
	}

	/**
	 * @return Line Number where the exception occurred or -1 if unknown.
	 */
	@Override
	public int getLineNumber() {
		return line_number;
	}
	
	/**
	 * @return the originating exception from Rhino.
	 */
	@Override
	public Throwable getOriginatingException() {
		return rhinoException;
	}

	/**
	 * @return simple message.
	 */
	@Override
	public String getSimpleMessage() {
		return rhinoException.getMessage();
	}

	/**
	 * @return A message in HTML that can be directly displayed in the browser.
	 */
	public String getHtmlMessage() {
		return html_msg;
	}
}
