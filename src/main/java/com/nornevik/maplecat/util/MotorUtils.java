/*
 * Static helpers for text that scripts handle: HTML, SQL and cross-site escaping (delegated to
 * GenUtils), numeric checks, date parsing and reading a stream into a string. escapeSqlXss and
 * filterXss build on the single escapes instead of calling GenUtils themselves.
 */
package com.nornevik.maplecat.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import jp.nihonsoft.util.ByteArrayBuffer;
import jp.nihonsoft.util.GenUtils;

public class MotorUtils {

	public static String escapeSqlXss(String param_str) {
		// XSS escaping runs first, and SQL escaping is then applied to its output.
		return escapeSql(escapeXss(param_str));
	}
	
	public static String escapeHtml(String param_str) {
		return GenUtils.escapeHtml(param_str);
	}

	public static String escapeSql(String param_str) {
		return GenUtils.escapeSQLQueryStr(param_str);
	}
	
	public static String escapeXss(String param_str) {
		return GenUtils.escapeXssStr(param_str);
	}

	/**
	 * Returns the input if it parses as a number, null if it does not,
	 * and an empty string for null or empty input.
	 */
	public static String filterNum(String param_str) {
		
		String return_str = param_str;
		
		// Double.parseDouble also accepts forms such as "1e3", "NaN" and text with surrounding
		// whitespace. So "12.5" and " 7 " come back unchanged, "abc" gives null, and null or ""
		// gives "".
		if (param_str != null && !param_str.equals("")) {
			try {
				Double.parseDouble(param_str);
			} catch (NumberFormatException nfe) {
				return_str = null;
			}
		} else {
			return_str = "";
		}

		return return_str;
	}
	
	public static String filterXss(String param_str) {
		return filterXss(param_str, true);
	}

	/**
	 * Text that is safe in a page: with fg_stripping the markup tags are removed first, and what
	 * is left is escaped as by escapeXss.
	 */
	public static String filterXss(String param_str, boolean fg_stripping) {
		String return_str = param_str;
		if (fg_stripping && return_str != null) {
			// Removes each span from "<" to the next ">", so "<b>hi</b>" becomes "hi". A "<" with
			// no closing ">" is left for escapeXss.
			return_str = return_str.replaceAll("<[^>]*>", "");
		}
		return escapeXss(return_str);
	}
	
	public static String formatHtmlBr(String param_str) {
		return GenUtils.formatHtmlBr(param_str);
	}
	
	public static boolean isNum(String param_str) {
		
		boolean ret_bool = false;
		
		if (param_str != null && !param_str.equals("")) {
			try {
				// Float.parseFloat accepts the same text forms as the Double parse in filterNum. A
				// value outside the float range becomes infinity rather than failing.
				Float.parseFloat(param_str);
				ret_bool = true;
			} catch (NumberFormatException e) {
				ret_bool = false;
			}
		}
		return ret_bool;
	}
	
	public static long parseDate(String param_str) {
		// Returns milliseconds since the epoch; text that cannot be parsed throws
		// IllegalArgumentException.
		return Date.parse(param_str);
	}
	
	public static String replaceStr(String param_str, String param_sub_str, String param_replace_with_str) {
		return GenUtils.replaceStr(param_str, param_sub_str, param_replace_with_str);
	}
	
	public static String readStrFromInputStream(InputStream inputStream, String charset) {
		String ret_str = null;
		
		if (inputStream != null) {
			int read_byte = 0;
			ByteArrayBuffer script_byte_buff = new ByteArrayBuffer();
			try {
				// Reads one byte at a time until the end of the stream. The stream is not closed
				// here, so the caller keeps ownership of it.
				while ((read_byte = inputStream.read()) != -1) {
					script_byte_buff.addByte((byte) read_byte);
				}
				
				if (charset != null) {
					ret_str = script_byte_buff.toString(charset);
				} else {
					ret_str = script_byte_buff.toString();
				}
			} catch (IOException ioe) {
				// The IOException is rethrown unchecked, so the method needs no throws clause.
				throw new RuntimeException(ioe);
			}
		}
		return ret_str;
	}
}
