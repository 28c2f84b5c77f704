/*
 * Reads a script's whole text from a stream and decides which charset to decode it with.
 * readScript buffers every byte, and if the first line begins with "//#page" it parses that line
 * with PageCommentDirectiveNodeParser and decodes with the charset named by its src_charset
 * attribute; otherwise the buffer's plain toString is used.
 */
package com.nornevik.maplecat.jslib;

import com.nornevik.weppli.WebletRtException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.nihonsoft.util.ByteArrayBuffer;

public class JsLibUtils {
	/**
	 * Returns null for a null stream. An IOException is wrapped in RuntimeException, and an
	 * unsupported src_charset becomes a WebletRtException naming the script.
	 */
	public static String readScript(InputStream inputStream, String script_name){
		String ret_str = null;
		if ( inputStream != null ){
			int read_byte = 0;
			ByteArrayBuffer script_byte_buff = new ByteArrayBuffer();
			try {
				while ( (read_byte = inputStream.read()) != -1 ){
					script_byte_buff.addByte((byte) read_byte);
				}
			} catch (IOException ioe){
				throw new RuntimeException(ioe);
			}
			String first_line = script_byte_buff.readFirstLine();
			if ( first_line.startsWith("//#page") ){
				PageCommentDirectiveNodeParser pageCommentDirectiveNodeParser = new PageCommentDirectiveNodeParser();
				PageCommentDirectiveNodeImpl firstPageCommentDirectiveNodeImpl = pageCommentDirectiveNodeParser.parse(script_byte_buff.readFirstLineToStringBuffer(), script_name, 1, 0);
	
				String src_charset = firstPageCommentDirectiveNodeImpl.getAttribute("src_charset");
				if ( src_charset != null ){
					try {
						ret_str   = script_byte_buff.toString(src_charset);
					} catch (UnsupportedEncodingException e){
						throw new WebletRtException("UnsupportedEncodingException: " + script_name + " (" + e.getMessage() + ")");
					}
				} else {
					ret_str   = script_byte_buff.toString();
				}
			} else {
				ret_str = script_byte_buff.toString();
			}
		}
		return ret_str;
	}
}
