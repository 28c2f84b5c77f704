/*
 * Parses one "//#page" comment directive line, character by character, into a
 * PageCommentDirectiveNodeImpl. parse resets the state, skips the leading three characters and
 * sends each remaining character to a handler chosen by its kind: quote, whitespace, '=' or other.
 * The handlers share boolean flags that form a state machine running from the directive name
 * through each attribute name, '=' and quoted value. A closing quote stores the name and value on
 * the node. Errors are thrown as SrcParseRtException with the file name and the reader's position.
 */
package com.nornevik.maplecat.jslib;

import com.nornevik.maplecat.nsp.SrcParseRtException;

import java.io.PrintStream;

import jp.nihonsoft.util.LineColTrackingStringBufferReader;

public class PageCommentDirectiveNodeParser {
	
	/**
	 * These flags mark where in the directive the parser is; reset overwrites these initial
	 * values, leaving only fg_before_read_page_directive_name true.
	 */
	boolean fg_before_read_page_directive_name = true;
	boolean fg_read_page_directive_name        = true;
	
	boolean fg_before_read_attr_name = false;
	boolean fg_read_attr_name        = false;
	boolean fg_after_read_attr_name  = false;
	
	/**
	 * fg_read_attr_value is always set and cleared together with one quote flag, which records the
	 * quote that opened the value and so the one that closes it.
	 */
	boolean fg_before_read_attr_value          = false;
	boolean fg_read_attr_value                 = false; 
	boolean fg_in_attr_value_single_quote      = false;
	boolean fg_in_attr_value_double_quote      = false;
	
	PageCommentDirectiveNodeImpl curr_pageDirectiveNodeImpl = null;
	
	/**
	 * src_strBuffer is the whole directive and is used only in error messages; curr_strBuffer
	 * collects the name or value being read and is replaced once that is finished.
	 */
	StringBuffer src_strBuffer = null;
	StringBuffer curr_strBuffer = null;
	/**
	 * Set when a name ends at whitespace or '=', and used when the value closes.
	 */
	String curr_attr_name  = ""; 
	String curr_file_name = ""; 
	
	LineColTrackingStringBufferReader strBufferReader = null;
	
	/**
	 * Gives each parse a fresh start, so an instance can parse lines in turn; because the state
	 * lives in fields, it must not run two parses at once.
	 */
	private void reset(){
		fg_before_read_page_directive_name = true;
		fg_read_page_directive_name        = false;
		fg_read_attr_name                  = false;
		fg_before_read_attr_name           = false;
		fg_after_read_attr_name            = false;
		fg_read_attr_value = false;
		fg_before_read_attr_value = false;
		fg_in_attr_value_single_quote = false;
		fg_in_attr_value_double_quote = false;
		curr_pageDirectiveNodeImpl = null;
		src_strBuffer = null;
		curr_strBuffer = new StringBuffer();
		curr_attr_name = ""; 
		curr_file_name = "";
		strBufferReader = null;
	}
	
	/**
	 * line_number and col_number are the position of the buffer's first character, so error
	 * positions match the source. Example: //#page src_charset="UTF-8" yields attribute
	 * src_charset with value UTF-8.
	 */
	public PageCommentDirectiveNodeImpl parse(StringBuffer param_strBuffer, String curr_file_name, int line_number, int col_number){
		reset();
		strBufferReader = new LineColTrackingStringBufferReader(param_strBuffer, line_number, col_number);
		this.curr_file_name = curr_file_name;
		src_strBuffer = param_strBuffer;
		int str_length = param_strBuffer.length();
		char curr_char;
		curr_pageDirectiveNodeImpl = new PageCommentDirectiveNodeImpl();
		
		int buff_read_length = str_length;
		try {
			// These reads consume "//#" unchecked; readScript only passes lines starting with
			// "//#page".
			strBufferReader.read();
			strBufferReader.read();
			strBufferReader.read();
		
			// Start at 3, since the leading "//#" of the directive line is consumed already
			for (int i=3; i < buff_read_length; i++){  
				curr_char = (char)strBufferReader.read();
				// Every character other than quotes, whitespace and '=' goes to handleChar, which
				// treats it as name or value text depending on state.
				switch (curr_char){
					case '\"' :
						handleDoubleQuote();
						break;
					case '\'' :
						handleSingleQuote();
						break;
					case ' ' :
						handleSp();
						break;
					case '\t' :
						handleHt();
						break;
					case '\n' :
						handleLf();
						break;
					case '\r' :
						handleCr();
						break;
					case '=' :
						handleEquals();
						break;
					default:
						handleChar(curr_char);
						break;
				}
			} 
			// "//#page" alone ends here and fails, while "//#page " with a trailing space passes
			// and yields a node with no attributes.
			if ( fg_read_page_directive_name ){
				throwSrcParseRtException("Expecting directive attributes");
			}
			// Input ending inside an attribute name, before its value or inside its quoted value is
			// rejected too.
			if ( fg_read_attr_name || fg_after_read_attr_name || fg_before_read_attr_value || fg_read_attr_value ){
				throwSrcParseRtException("Incomplete attribute at end of directive");
			}
		} catch (SrcParseRtException spre){
			throw spre;
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		return curr_pageDirectiveNodeImpl;
	}
	
	/**
	 * Carriage return is skipped between tokens and kept inside a quoted value; otherwise it ends
	 * the directive name or an attribute name. handleLf, handleHt and handleSp work the same way.
	 */
	private void handleCr(){
		if ( !fg_before_read_page_directive_name && !fg_before_read_attr_name && !fg_before_read_attr_value && !fg_after_read_attr_name ){
			if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
				curr_strBuffer.append('\r');
			} else {
				if ( fg_read_page_directive_name ){
					fg_read_page_directive_name = false;
					fg_read_attr_name = false;
					fg_before_read_attr_name = true;
					// The first word must be exactly "page", and it is checked only once
					// whitespace ends it.
					if ( !curr_strBuffer.toString().equals("page")){
						throwSrcParseRtException("Expecting \"page\".");
					}
					curr_strBuffer = new StringBuffer();
				} else if ( fg_read_attr_name ){
					fg_read_attr_name = false;
					fg_after_read_attr_name = true;
					// After a name ends, more whitespace is skipped until '=' arrives.
					curr_attr_name = curr_strBuffer.toString();
					curr_strBuffer = new StringBuffer();
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return","Unexpected character.");
				}
			}
		}
	}
	
	/**
	 * Line feed, handled like handleCr.
	 */
	private void handleLf(){
		if ( !fg_before_read_page_directive_name && !fg_before_read_attr_name && !fg_before_read_attr_value && !fg_after_read_attr_name ){
			if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
				curr_strBuffer.append('\n');
			} else {
				if ( fg_read_page_directive_name ){
					fg_read_page_directive_name = false;
					fg_read_attr_name = false;
					fg_before_read_attr_name = true;
					if ( !curr_strBuffer.toString().equals("page")){
						throwSrcParseRtException("Expecting \"page\".");
					}
					curr_strBuffer = new StringBuffer();
				} else if ( fg_read_attr_name ){
					fg_read_attr_name = false;
					fg_after_read_attr_name = true;
					curr_attr_name = curr_strBuffer.toString();
					curr_strBuffer = new StringBuffer();
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr("Line Feed","Unexpected character.");
				}
			}
		}
	}
	
	/**
	 * Horizontal tab, handled like handleCr.
	 */
	private void handleHt(){
		if ( !fg_before_read_page_directive_name && !fg_before_read_attr_name && !fg_before_read_attr_value && !fg_after_read_attr_name ){
			if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
				curr_strBuffer.append('\t');
			} else {
				if ( fg_read_page_directive_name ){
					fg_read_page_directive_name = false;
					fg_read_attr_name = false;
					fg_before_read_attr_name = true;
					if ( !curr_strBuffer.toString().equals("page")){
						throwSrcParseRtException("Expecting \"page\".");
					}
					curr_strBuffer = new StringBuffer();
				} else if ( fg_read_attr_name ){
					fg_read_attr_name = false;
					fg_after_read_attr_name = true;
					curr_attr_name = curr_strBuffer.toString();
					curr_strBuffer = new StringBuffer();
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab","Unexpected character.");
				}
			}
		}
	}
	
	/**
	 * Space, handled like handleCr; in page a = 'x' both spaces around '=' are skipped.
	 */
	private void handleSp(){
		if ( !fg_before_read_page_directive_name && !fg_before_read_attr_name && !fg_before_read_attr_value && !fg_after_read_attr_name ){
			if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
				curr_strBuffer.append(' ');
			} else {
				if ( fg_read_page_directive_name ){
					fg_read_page_directive_name = false;
					fg_read_attr_name = false;
					fg_before_read_attr_name = true;
					if ( !curr_strBuffer.toString().equals("page")){
						throwSrcParseRtException("Expecting \"page\".");
					}
					curr_strBuffer = new StringBuffer();
				} else if ( fg_read_attr_name ){
					fg_read_attr_name = false;
					fg_after_read_attr_name = true;
					curr_attr_name = curr_strBuffer.toString();
					curr_strBuffer = new StringBuffer();
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr("Space","Unexpected character.");
				}
			}
		}
	}
	
	/**
	 * '=' is text inside a quoted value. Otherwise it either ends a name directly, as in a='x', or
	 * follows whitespace after a name, as in a ='x'; anywhere else it is rejected.
	 */
	private void handleEquals(){
		if ( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
			curr_strBuffer.append('=');
		} else {
			if ( fg_read_attr_name ) {
				fg_read_attr_name = false;
				fg_after_read_attr_name = false;
				fg_before_read_attr_value = true;
				curr_attr_name = curr_strBuffer.toString();
				curr_strBuffer = new StringBuffer();
			} else if ( fg_after_read_attr_name ){
				fg_after_read_attr_name = false;
				fg_before_read_attr_value = true;
			}else {
				throwSrcParseRtExceptionWhileParsingCharStr("=","Unexpected character.");
			}
		}
	}
	
	/**
	 * Inside a double-quoted value a single quote is text; otherwise it opens a value after '=' or
	 * closes the value it opened.
	 */
	private void handleSingleQuote(){
		if ( fg_in_attr_value_double_quote ) {
			curr_strBuffer.append('\'');
		} else if ( fg_before_read_attr_value ){
			fg_before_read_attr_value = false;
			fg_read_attr_value = true;
			fg_in_attr_value_single_quote = true;
		} else if ( fg_read_attr_value ){
			fg_read_attr_value = false;
			fg_in_attr_value_single_quote = false;
			fg_before_read_attr_name = true;
			curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name,curr_strBuffer.toString());
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("'","Unexpected character.");
		}
	}
	
	/**
	 * handleSingleQuote with the two quote kinds swapped.
	 */
	private void handleDoubleQuote(){
		if ( fg_in_attr_value_single_quote ) {
			curr_strBuffer.append('\"');
		} else if ( fg_before_read_attr_value ){
			fg_before_read_attr_value = false;
			fg_read_attr_value = true;
			fg_in_attr_value_double_quote = true;
		} else if ( fg_read_attr_value ){
			fg_read_attr_value = false;
			fg_in_attr_value_double_quote = false;
			fg_before_read_attr_name = true;
			curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name,curr_strBuffer.toString());
			curr_strBuffer = new StringBuffer();
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr("\"","Unexpected character.");
		}
	}
	
	/**
	 * Inside a value any character is kept; otherwise the character must start or continue a name.
	 */
	private void handleChar(char param_char){
		if (fg_read_attr_value){
			curr_strBuffer.append(param_char);
		} else if ( !fg_read_attr_name && !fg_read_page_directive_name) {  
			// Before we start reading / Start reading new word.
			if (fg_before_read_page_directive_name){
				fg_before_read_page_directive_name = false;
				fg_read_page_directive_name = true;
				//char must be a letter or underscore only.
				if ( isAllowedCharForStartingName(param_char)){
					curr_strBuffer.append(param_char);
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr(""+param_char,"Character not allowed.");  
				}
			} else if ( fg_before_read_attr_name ){
				fg_before_read_attr_name = false;
				fg_read_attr_name = true;
				//char must be a letter or underscore only
				if ( isAllowedCharForStartingName(param_char)){
					curr_strBuffer.append(param_char);
				} else {
					throwSrcParseRtExceptionWhileParsingCharStr(""+param_char,"Character not allowed.");  
				}
			} else {
				// Reached by a word after a finished name with no '=', as in a b, or by an
				// unquoted value, as in a=x.
				throwSrcParseRtExceptionWhileParsingCharStr(""+param_char,"Unexpected character.");  
			}
		} else if ( isAllowedCharForName(param_char)) {
			curr_strBuffer.append(param_char);
		} else {
			throwSrcParseRtExceptionWhileParsingCharStr(""+param_char,"Character not allowed.");  
		}
	}
	
	/**
	 * Accepts ASCII letters, digits and underscore only; non-ASCII letters fail.
	 */
	public boolean isAllowedCharForName(char param_char){
		boolean ret_bool = false;
		if ( (param_char >= 'a' && param_char <= 'z') || (param_char >= 'A' && param_char <= 'Z') || (param_char >= '0' && param_char <= '9') || param_char == '_'){
			ret_bool = true;
		}
		return ret_bool;
	}
	
	/**
	 * Like isAllowedCharForName but without digits, so a name cannot start with a digit.
	 */
	public boolean isAllowedCharForStartingName(char param_char){
		boolean ret_bool = false;
		if ( (param_char >= 'a' && param_char <= 'z') || (param_char >= 'A' && param_char <= 'Z') || param_char == '_'){
			ret_bool = true;
		}
		return ret_bool;
	}
	
	/**
	 * Throws with a long message giving the reader's previous-character line and column and the
	 * whole directive, plus a short message without them.
	 */
	private void throwSrcParseRtExceptionWhileParsingCharStr(String param_char_str, String param_reason_str){
		String exception_msg = "Page directive parse exception while parsing '" + param_char_str + "' at line " + strBufferReader.getPreviousCharLineNumber() + " char_col(" + strBufferReader.getPreviousCharColNumber() + ") near =>| " + src_strBuffer.toString() + " |<=  Reason: " + param_reason_str;
		String simple_msg = "Page directive parse exception while parsing '" + param_char_str + "'. Reason: " + param_reason_str;
		throw new SrcParseRtException(exception_msg,simple_msg,curr_file_name, strBufferReader.getPreviousCharLineNumber(), strBufferReader.getPreviousCharColNumber());
	}
	
	/**
	 * Like the method above but names no character; it is used by the "page" check and the
	 * end-of-input checks.
	 */
	private void throwSrcParseRtException(String param_reason_str){
		String exception_msg ="Page directive parse exception at line " + strBufferReader.getPreviousCharLineNumber() + " char_col(" + strBufferReader.getPreviousCharColNumber() + ") near =>| " + src_strBuffer.toString() + " |<=  Reason: " + param_reason_str;
		String simple_msg = "Page directive parse exception. Reason: " + param_reason_str;
		throw new SrcParseRtException(exception_msg,simple_msg,curr_file_name, strBufferReader.getPreviousCharLineNumber() , strBufferReader.getPreviousCharColNumber() );
	}
	
	/**
	 * Takes its position from the caller instead of the reader.
	 */
	private void throwSrcParseRtExceptionAtLineNumberAndColNumber(String param_reason_str, int line_number, int col_number){
		String exception_msg = "Page directive parse exception at line " + line_number + " char_col(" + col_number + ") near =>| " + src_strBuffer.toString() + " |<=  Reason: " + param_reason_str;
		String simple_msg    = "Page directive parse exception. Reason: " + param_reason_str;
		throw new SrcParseRtException(exception_msg,simple_msg, curr_file_name, line_number,col_number);
	}
	
	/**
	 * Prints all nine state flags; main calls it when parsing fails.
	 */
	public void printState(PrintStream outStream){
		outStream.println("fg_before_read_page_directive_name=" +fg_before_read_page_directive_name);
		outStream.println("fg_read_page_directive_name=" +fg_read_page_directive_name);
		outStream.println("fg_before_read_attr_name=" +fg_before_read_attr_name);
		outStream.println("fg_read_attr_name=" +fg_read_attr_name);
		outStream.println("fg_after_read_attr_name=" +fg_after_read_attr_name);
		outStream.println("fg_before_read_attr_value=" +fg_before_read_attr_value);
		outStream.println("fg_read_attr_value=" +fg_read_attr_value);
		outStream.println("fg_in_attr_value_single_quote=" +fg_in_attr_value_single_quote);
		outStream.println("fg_in_attr_value_double_quote=" +fg_in_attr_value_double_quote);
	}
	
	/**
	 * Parses a double-quoted value that contains '/', ';' and '=' and prints the node.
	 */
	public static void main(String[] args){
		String source="//#page content_type=\"text/html;charset=Shift_JIS\"";
	
		PageCommentDirectiveNodeParser pageDirectiveNodeParser = new PageCommentDirectiveNodeParser();
		try {
			PageCommentDirectiveNodeImpl pageDirectiveNodeImpl = pageDirectiveNodeParser.parse(new StringBuffer(source),"test",1,0);
			pageDirectiveNodeImpl.printTreeVerb(System.out);
		} catch (Exception e){
			pageDirectiveNodeParser.printState(System.out);
			e.printStackTrace();
		}
	}
}
