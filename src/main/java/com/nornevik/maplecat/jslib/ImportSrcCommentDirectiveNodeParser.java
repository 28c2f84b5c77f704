/*
 * Parses a single `//#import` comment directive, such as `//#import jslib_src="/a.js"`, into an
 * `ImportSrcCommentDirectiveNodeImpl` whose attributes hold the quoted values. `parse` skips the
 * three leading chars and feeds every later char to a handler chosen by the char's kind. A set of
 * boolean stage flags records where the parse is: before or in the directive name, before, in or
 * after an attribute name, or before or in a value. Each handler reads those flags, moves to the
 * next stage, and either builds up `curr_strBuffer` or throws a `SrcParseRtException` that carries
 * the file, line and column of the char that failed.
 */
package com.nornevik.maplecat.jslib;

import com.nornevik.maplecat.nsp.SrcParseRtException;

import java.io.PrintStream;

import jp.nihonsoft.util.LineColTrackingStringBufferReader;

/**
 * Parser for the comment directive //#import jslib_src="xxx"
 */
public class ImportSrcCommentDirectiveNodeParser {

	/**
	 * Stage flags for the directive name. Each handler clears the current stage flag and sets the
	 * next one, so the set flag tells which part of the directive the next char belongs to.
	 */
	boolean fg_before_read_import_src_directive_name = true;
	boolean fg_read_import_src_directive_name = true;

	boolean fg_before_read_attr_name = false;
	boolean fg_read_attr_name = false;
	boolean fg_after_read_attr_name = false;

	boolean fg_before_read_attr_value = false;
	boolean fg_read_attr_value = false;

	/**
	 * One of these is set together with `fg_read_attr_value` when a value opens, and it records
	 * which quote opened it. The other kind of quote inside the value is then kept as a literal
	 * char.
	 */
	boolean fg_in_attr_value_single_quote = false;
	boolean fg_in_attr_value_double_quote = false;

	/**
	 * Node built by the current `parse` call; each completed quoted value is stored on it under
	 * `curr_attr_name`.
	 */
	ImportSrcCommentDirectiveNodeImpl curr_importSrcDirectiveNodeImpl = null;

	/**
	 * `src_strBuffer` keeps the whole input so that error messages can quote it. `curr_strBuffer`
	 * gathers the token being read and is replaced by a new buffer after each completed token.
	 */
	StringBuffer src_strBuffer = null;
	StringBuffer curr_strBuffer = null;

	String curr_attr_name = "";

	String curr_file_name = "";

	LineColTrackingStringBufferReader strBufferReader = null;

	/**
	 * Puts the parser back in the before-directive-name stage and drops all state from an earlier
	 * input, so one instance can parse many lines.
	 */
	private void reset() {
		fg_before_read_import_src_directive_name = true;
		fg_read_import_src_directive_name = false;
		fg_read_attr_name = false;
		fg_before_read_attr_name = false;
		fg_after_read_attr_name = false;
		fg_read_attr_value = false;
		fg_before_read_attr_value = false;
		fg_in_attr_value_single_quote = false;
		fg_in_attr_value_double_quote = false;
		curr_importSrcDirectiveNodeImpl = null;
		src_strBuffer = null;
		curr_strBuffer = new StringBuffer();
		curr_attr_name = "";
		curr_file_name = "";
		strBufferReader = null;
	}


	/**
	 *
	 * @param param_strBuffer String to Parse.
	 * @param curr_file_name File Name (path) for error report.
	 * @param line_number For parsing a line of string within the file, line number in the file where first line of the param should be.
	 * @param col_number For parsing a line of string within the file, col number in the file where first char of the param should be.
	 * @return Parsed Node.
	 */
	public ImportSrcCommentDirectiveNodeImpl parse(StringBuffer param_strBuffer, String curr_file_name, int line_number, int col_number) {
		// Reset comes first because `Importer` keeps one parser and calls `parse` again for each
		// `//#import` line.
		reset();
		// The reader numbers chars from the given line and column, so error positions point into
		// the source file rather than into this one-line buffer.
		this.strBufferReader = new LineColTrackingStringBufferReader(param_strBuffer, line_number, col_number);
		this.curr_file_name = curr_file_name;
		src_strBuffer = param_strBuffer;
		int str_length = param_strBuffer.length();
		// Starting parse
		curr_importSrcDirectiveNodeImpl = new ImportSrcCommentDirectiveNodeImpl();

		int buff_read_length = str_length;
		try {
			// read and skip 3 chars "//#"
			strBufferReader.read();
			// The three skipped chars are not checked. `Importer` calls this only for a trimmed
			// line that starts with `//#import`.
			strBufferReader.read();
			strBufferReader.read();

			// Starts at 3 because three chars were already read, so the loop reads exactly the
			// rest of the input.
			for (int i = 3; i < buff_read_length; ++i) {
				char curr_char = (char) strBufferReader.read();
				switch (curr_char) {
					case ' ':
						handleSp();
						break;
					case '\t':
						handleHt();
						break;
					case '\r':
						handleCr();
						break;
					case '\n':
						handleLf();
						break;
					case '=':
						handleEquals();
						break;
					case '\'':
						handleSingleQuote();
						break;
					case '"':
						handleDoubleQuote();
						break;
					default:
						// Every other char, including `/` and `.` inside a value, goes through
						// `handleChar`.
						handleChar(curr_char);
						break;
				}
			}
			// The input ended while the directive name was still being read, for example
			// "//#import" with nothing after it. Input ending inside an attribute name, before its
			// value or inside its quoted value is rejected too.
			if (fg_read_import_src_directive_name) {
				// "import" 表記のみで終了してしまっている
				throwSrcParseRtException("Expecting directive attributes");
			}
			// Ending in the before-attribute-name stage is accepted, so `//#import ` with a
			// trailing space returns a node with no attributes, and any check for `jslib_src`
			// falls to the caller.
			if (fg_read_attr_name || fg_after_read_attr_name || fg_before_read_attr_value || fg_read_attr_value) {
				throwSrcParseRtException("Incomplete attribute at end of directive");
			}

		} catch (SrcParseRtException spre) {
			// Rethrown unchanged so that callers keep the file, line and column it carries.
			throw spre;
		} catch (Exception e) {
			// Any other failure is wrapped in an unchecked exception.
			throw new RuntimeException(e);
		}

		return curr_importSrcDirectiveNodeImpl;
	}

	/**
	 * Whitespace is skipped between tokens, kept inside a quoted value, and ends the directive
	 * name or an attribute name. The tab, line feed and space handlers follow this same logic.
	 */
	private void handleCr() {
		if (fg_before_read_import_src_directive_name || fg_before_read_attr_name
				|| fg_before_read_attr_value || fg_after_read_attr_name) {
			return;
		} else if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
			// -- add char to buffer
			curr_strBuffer.append('\r');
		} else if (fg_read_import_src_directive_name) {
			// -- directive name
			fg_read_import_src_directive_name = false;
			fg_read_attr_name = false;
			fg_before_read_attr_name = true;
			// The name is compared only when whitespace ends it. For example, `//#include x` fails
			// here.
			if (!curr_strBuffer.toString().equals("import")) {
				throwSrcParseRtException("Expecting \"import\".");
			}
			curr_strBuffer = new StringBuffer();
		} else if (fg_read_attr_name) {
			// -- AttrName
			fg_read_attr_name = false;
			fg_after_read_attr_name = true;
			// An attribute name ended by whitespace moves to the after-name stage. There `=` is
			// the only non-whitespace char allowed, so in `//#import a b` the `b` is rejected.
			curr_attr_name = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Unexpected character.");
		}
	}

	private void handleLf() {
		if (fg_before_read_import_src_directive_name || fg_before_read_attr_name
				|| fg_before_read_attr_value || fg_after_read_attr_name) {
			return;
		} else if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
			// -- add char to buffer
			curr_strBuffer.append('\n');
		} else if (fg_read_import_src_directive_name) {
			// -- directive name
			fg_read_import_src_directive_name = false;
			fg_read_attr_name = false;
			fg_before_read_attr_name = true;
			if (!curr_strBuffer.toString().equals("import")) {
				throwSrcParseRtException("Expecting \"import\".");
			}
			curr_strBuffer = new StringBuffer();
		} else if (fg_read_attr_name) {
			// -- AttrName
			fg_read_attr_name = false;
			fg_after_read_attr_name = true;
			curr_attr_name = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unexpected character.");
		}
	}

	private void handleHt() {
		if (fg_before_read_import_src_directive_name || fg_before_read_attr_name
				|| fg_before_read_attr_value || fg_after_read_attr_name) {
			return;
		} else if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
			// -- add char to buffer
			curr_strBuffer.append('\t');
		} else if (fg_read_import_src_directive_name) {
			// -- directive name
			fg_read_import_src_directive_name = false;
			fg_read_attr_name = false;
			fg_before_read_attr_name = true;
			if (!curr_strBuffer.toString().equals("import")) {
				throwSrcParseRtException("Expecting \"import\".");
			}
			curr_strBuffer = new StringBuffer();
		} else if (fg_read_attr_name) {
			// -- AttrName
			fg_read_attr_name = false;
			fg_after_read_attr_name = true;
			curr_attr_name = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", "Unexpected character.");
		}
	}

	private void handleSp() {
		if (fg_before_read_import_src_directive_name || fg_before_read_attr_name
				|| fg_before_read_attr_value || fg_after_read_attr_name) {
			return;
		} else if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
			// -- add char to buffer
			curr_strBuffer.append(' ');
		} else if (fg_read_import_src_directive_name) {
			// -- directive name
			fg_read_import_src_directive_name = false;
			fg_read_attr_name = false;
			fg_before_read_attr_name = true;
			if (!curr_strBuffer.toString().equals("import")) {
				throwSrcParseRtException("Expecting \"import\".");
			}
			curr_strBuffer = new StringBuffer();
		} else if (fg_read_attr_name) {
			// -- AttrName
			fg_read_attr_name = false;
			fg_after_read_attr_name = true;
			curr_attr_name = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("Space", "Unexpected character.");
		}
	}

	/**
	 * Inside a quoted value, `=` is text. Otherwise it is accepted only right after an attribute
	 * name, or after whitespace that follows one.
	 */
	private void handleEquals() {
		if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
			// -- add char to buffer
			curr_strBuffer.append('=');
		} else if (fg_read_attr_name) {
			// -- AttrName
			fg_read_attr_name = false;
			fg_after_read_attr_name = false;
			fg_before_read_attr_value = true;
			curr_attr_name = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
		} else if (fg_after_read_attr_name) {
			// Handles whitespace before `=`, as in `a = 'x'`. The name was already saved when the
			// whitespace ended it.
			fg_after_read_attr_name = false;
			fg_before_read_attr_value = true;
		} else {
			// Reached for `=` before any attribute name, as in `//#import =`, or for a second `=`
			// as in `a=='x'`.
			throwSrcParseRtExceptionWhileParsingCharStr("=", "Unexpected character.");
		}
	}

	/**
	 * A single quote opens a value, closes a value that a single quote opened, or is kept as text
	 * inside a double-quoted value, as in `"it's"`.
	 */
	private void handleSingleQuote() {
		if (fg_in_attr_value_double_quote) {
			curr_strBuffer.append('\'');
		} else if (fg_before_read_attr_value) {
			// -- before AttrValue
			fg_before_read_attr_value = false;
			fg_read_attr_value = true;
			fg_in_attr_value_single_quote = true;
		} else if (fg_read_attr_value) {
			// -- AttrValue
			fg_read_attr_value = false;
			fg_in_attr_value_single_quote = false;
			fg_before_read_attr_name = true;
			// Stores the completed value and goes back to waiting for the next attribute name. For
			// example, `jslib_src="/import_test.js"` sets `jslib_src` to `/import_test.js`.
			curr_importSrcDirectiveNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("'", "Unexpected character.");
		}
	}

	private void handleDoubleQuote() {
		if (fg_in_attr_value_single_quote) {
			curr_strBuffer.append('"');
		} else if (fg_before_read_attr_value) {
			// -- before AttrValue
			fg_before_read_attr_value = false;
			fg_read_attr_value = true;
			fg_in_attr_value_double_quote = true;
		} else if (fg_read_attr_value) {
			// -- AttrValue
			fg_read_attr_value = false;
			fg_in_attr_value_double_quote = false;
			fg_before_read_attr_name = true;
			curr_importSrcDirectiveNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("\"", "Unexpected character.");
		}
	}

	/**
	 * Inside a value any char is kept. Names take ASCII letters, digits and `_`, and a name's
	 * first char must not be a digit.
	 */
	private void handleChar(char param_char) {
		if (fg_read_attr_value) {
			// -- add char to buffer
			curr_strBuffer.append(param_char);
		} else if (fg_read_attr_name || fg_read_import_src_directive_name) {
			// -- allow only [0-9a-zA-Z_] chars
			if (isAllowedCharForName(param_char)) {
				curr_strBuffer.append(param_char);
			} else {
				// For example, `jslib-src` fails at the `-`.
				throwSrcParseRtExceptionWhileParsingCharStr(String.valueOf(param_char), "Character not allowed.");
			}
		} else if (fg_before_read_import_src_directive_name) {
			fg_before_read_import_src_directive_name = false;
			fg_read_import_src_directive_name = true;
			// -- allow only [a-zA-Z_] chars for starting
			if (isAllowedCharForStartingName(param_char)) {
				curr_strBuffer.append(param_char);
			} else {
				throwSrcParseRtExceptionWhileParsingCharStr(String.valueOf(param_char), "Character not allowed.");
			}
		} else if (fg_before_read_attr_name) {
			fg_before_read_attr_name = false;
			fg_read_attr_name = true;
			// -- allow only [a-zA-Z_] chars for starting
			if (isAllowedCharForStartingName(param_char)) {
				curr_strBuffer.append(param_char);
			} else {
				throwSrcParseRtExceptionWhileParsingCharStr(String.valueOf(param_char), "Character not allowed.");
			}
		} else {
			// Reached for an unquoted value, such as the `b` in `a=b`, or for a char after an
			// attribute name and whitespace.
			throwSrcParseRtExceptionWhileParsingCharStr(String.valueOf(param_char), "Unexpected character.");
		}
	}

	/**
	 * Checks by ASCII ranges only, so letters with accents or other non-ASCII letters are
	 * rejected.
	 */
	public boolean isAllowedCharForName(char param_char) {
		boolean ret_bool = false;
		// -- allow only [0-9a-zA-Z_] chars
		if ((param_char >= 'a' && param_char <= 'z') || (param_char >= 'A' && param_char <= 'Z') || (param_char >= '0' && param_char <= '9')  || param_char == '_') {
			ret_bool = true;
		}
		return ret_bool;
	}

	public boolean isAllowedCharForStartingName(char param_char) {
		boolean ret_bool = false;
		// -- allow only [a-zA-Z_] chars for starting
		if ((param_char >= 'a' && param_char <= 'z') || (param_char >= 'A' && param_char <= 'Z') || param_char == '_') {
			ret_bool = true;
		}
		return ret_bool;
	}

	/**
	 * The position is that of the last char read, which is the char being rejected. The full
	 * message embeds the whole input between `=>|` and `|<=`, while the simple message gives only
	 * the char and the reason.
	 */
	private void throwSrcParseRtExceptionWhileParsingCharStr(String param_char_str, String param_reason_str) {
		String exception_msg = (new StringBuilder()).append("Import src directive parse exception while parsing '")
				.append(param_char_str).append("' at line ").append(strBufferReader.getPreviousCharLineNumber())
				.append(" char_col(").append(strBufferReader.getPreviousCharColNumber()).append(") near")
				.append(" =>| ").append(src_strBuffer.toString()).append(" |<=")
				.append("  Reason: ").append(param_reason_str).toString();
		String simple_msg = (new StringBuilder()).append("Import src directive parse exception while parsing '")
				.append(param_char_str).append("'. Reason: ").append(param_reason_str).toString();

		throw new SrcParseRtException(exception_msg, simple_msg, curr_file_name,
				strBufferReader.getPreviousCharLineNumber(),
				strBufferReader.getPreviousCharColNumber()
		);
	}

	/**
	 * Same as the helper above but names no char. It is used for the `import` name check and for
	 * the end-of-input checks, where the position is that of the last char read.
	 */
	private void throwSrcParseRtException(String param_reason_str) {
		String exception_msg = (new StringBuilder()).append("Import src directive parse exception at line ")
			.append(strBufferReader.getPreviousCharLineNumber()).append(" char_col(")
			.append(strBufferReader.getPreviousCharColNumber()).append(") near")
			.append(" =>| ").append(src_strBuffer.toString()).append(" |<=")
			.append("  Reason: ").append(param_reason_str).toString();
		String simple_msg = (new StringBuilder()).append("Import src directive parse exception. Reason: ").append(param_reason_str).toString();

		throw new SrcParseRtException(exception_msg, simple_msg, curr_file_name,
				strBufferReader.getPreviousCharLineNumber(),
				strBufferReader.getPreviousCharColNumber()
		);
	}

	/**
	 * Prints the stage flags, which shows where a failed parse stopped.
	 */
	public void printState(PrintStream outStream) {
		outStream.println("fg_before_read_import_src_directive_name=" + fg_before_read_import_src_directive_name);
		outStream.println("fg_read_import_src_directive_name=" + fg_read_import_src_directive_name);
		outStream.println("fg_before_read_attr_name=" + fg_before_read_attr_name);
		outStream.println("fg_read_attr_name=" + fg_read_attr_name);
		outStream.println("fg_after_read_attr_name=" + fg_after_read_attr_name);
		outStream.println("fg_before_read_attr_value=" + fg_before_read_attr_value);
		outStream.println("fg_read_attr_value=" + fg_read_attr_value);
		outStream.println("fg_in_attr_value_single_quote=" + fg_in_attr_value_single_quote);
		outStream.println("fg_in_attr_value_double_quote=" + fg_in_attr_value_double_quote);
	}
	
	/**
	 * Parses a sample directive and prints the node and its `jslib_src`. On failure it prints the
	 * parser state and the stack trace.
	 */
	public static void main(String args[]) {
		
		String source = "//#import jslib_src=\"/import_test.js\"";
		
		ImportSrcCommentDirectiveNodeParser importSrcDirectiveNodeParser = new ImportSrcCommentDirectiveNodeParser();
		try {
			ImportSrcCommentDirectiveNodeImpl importSrcDirectiveNodeImpl = importSrcDirectiveNodeParser.parse(new StringBuffer(source), "test", 1, 0);
			importSrcDirectiveNodeImpl.printTreeVerb(System.out);

			System.out.println("jslib_src: " + importSrcDirectiveNodeImpl.getAttribute("jslib_src"));

		} catch (Exception e) {
			importSrcDirectiveNodeParser.printState(System.out);
			e.printStackTrace();
		}

	}

}
