package com.nornevik.maplecat.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class WebUtils {
	
	/**
	 * Returns the text before the first colon, so "localhost:80" gives "localhost". Without a
	 * colon, the whole value is returned.
	 */
	public static String getHostnameForHost( String host_str ) {
		
		if(host_str == null){
			return null;
		}
		
		String hostname = null;
		
		if(host_str.indexOf(':') == -1) {
			hostname = host_str;
		}else{
			hostname = host_str.substring(0, host_str.indexOf(':'));
		}
		return hostname;
	}
	
	/**
	 * @param host_str
	 * @return Returns the port mentioned in the raw header value of HOST HTTP Header. <code>null</code> if the 
	 * port number is not mentioned.
	 * E.g.<br>
	 * <code>Host: localhost:80<code><br>
	 * gives '80'.
	 */
	public static String getPortForHost( String host_str ) {
		
		if(host_str == null){
			return null;
		}
		
		String port = null;
		
		// Returns the text after the first colon without validating it. "host:" gives an empty
		// string, not null.
		if(host_str.indexOf(':') != -1) {
			port = host_str.substring(host_str.indexOf(':') + 1);
		}
		return port;
	}
	
	/**
	 * Reads a CRLF (or LF) terminated line of data from
	 * the input stream and returns the length of the line.
	 * The NEWLINE char is not saved in the buffer. 
	 */
	public static int readLineIntoBuff(InputStream inputStream, byte[] buff) throws IOException {
		return readLineIntoBuff(inputStream, buff, 0, buff.length);
	}
	
	/**
	 * Reads a CRLF or LF terminated line of data from the input stream and 
	 * returns the number of bytes read. The NEWLINE char is not saved in 
	 * the buffer. 
	 */
	public static int readLineIntoBuff(InputStream inputStream, byte[] buff, int off, int len) throws IOException {
		
		 int len_to_read = len;
		 
		if( len_to_read == 0 ){
			return 0;
		}
		
		int ch = 0;
		boolean line_already_read = false;
		
		// Reading stops at LF, at end of stream, or when len bytes are stored. CR is dropped
		// wherever it appears, not only before LF. If the buffer fills first, the rest of the line
		// stays in the stream. An empty line and an immediate end of stream both return 0.
		while( !line_already_read && len_to_read > 0  ){
			ch = inputStream.read();
			if(ch == -1){
				break;
			}
			switch(ch) {
				case '\n' :
					// If LF is encountered, do not read next.
					line_already_read = true;
					break;
				case '\r':
					break;
				default:
					buff[off++] = (byte)ch;
					len_to_read--;
					break;
			}
		}
		return len - len_to_read;
	}
	
	/**
	 * Reads a specified amount of data from the input stream and returns 
	 * the number of bytes read. 
	 */
	public static int readLengthIntoBuff(InputStream inputStream, byte[] buff, int len) throws IOException {
		return readLengthIntoBuff(inputStream, buff, 0, len);
	}
	
	/**
	 * Reads a specified number of byte-chars from the inputStream and stores them to the buffer.
	 */
	public static int readLengthIntoBuff(InputStream inputStream, byte[] buff, int off, int len) throws IOException{
		int len_to_read = len;
		
		if( len_to_read == 0 ){
			return 0;
		}
		int ch = 0;
		// Calls read up to len times and stores each result as a byte, stopping at end of stream.
		// The return value is the number of bytes stored.
		while( len_to_read > 0  ){
			ch = inputStream.read();
			if(ch == -1){
				break;
			}
			buff[off++] = (byte)ch;
			len_to_read--;
		}
		return len - len_to_read;
	}
	
	/**
	 * Reads CRLF or LF from stream, but does not close. If the 
	 * CR is not followed by LF then IOException is thrown. 
	 */
	public static int readCrlf(InputStream inputStream) throws IOException {
		int b = 0;
		boolean has_cr_already = false;
		
		int b_read = 0;
		// Accepts either "\n" or "\r\n" and returns 1 or 2 bytes consumed. Any other byte, a
		// second CR, or end of stream (-1) throws. The loop normally exits through the break on
		// LF.
		do {
			b = inputStream.read();
			b_read++;
			if( b == '\n' ){ // LF
				break;
			}
            // CR
			if( b == '\r' && ! has_cr_already ) {
				has_cr_already = true;
			}else{
				throw new IOException("Error reading CRLF.");
			}
		} while( b != 10);
		return b_read;
	}
	
	/**
	 * Prints one labelled line per WebUri field, in alphabetical order of label. Null values print
	 * as "null".
	 */
	public static void emit(PrintStream out, WebUri webUri){
		out.println(new StringBuilder().append("actual_obj_name: ").append(webUri.getActual_obj_name()).toString());
		out.println(new StringBuilder().append("map_scan_path: ").append(webUri.getMap_scan_path()).toString());
		out.println(new StringBuilder().append("normalized_uri: ").append(webUri.getNormalized_uri()).toString());
		out.println(new StringBuilder().append("path_info: ").append(webUri.getPath_info()).toString());
		out.println(new StringBuilder().append("path_param_string: ").append(webUri.getPath_param_string()).toString());
		out.println(new StringBuilder().append("query_string: ").append(webUri.getQuery_string()).toString());
		out.println(new StringBuilder().append("raw_uri: ").append(webUri.getRaw_uri()).toString());
		out.println(new StringBuilder().append("weblet_context_relative_dir: ").append(webUri.getWeblet_context_relative_dir()).toString());
		out.println(new StringBuilder().append("weblet_context_relative_path: ").append(webUri.getWeblet_context_relative_path()).toString());
		out.println(new StringBuilder().append("weblet_full_path: ").append(webUri.getWeblet_full_path()).toString());
		out.println(new StringBuilder().append("weblet_name: ").append(webUri.getWeblet_name()).toString());
		out.println(new StringBuilder().append("weppli_context_path: ").append(webUri.getWeppli_context_path()).toString());
	}
}
