/*
 * Declares String helpers for scripts: escaping, number filtering and checking, line breaks as
 * HTML, date parsing to a long and literal replacement.
 */
package com.nornevik.weppli;

/**
 * String helpers offered to scripts.
 */
public interface IMotorUtils {
	public String escapeHtml(String param_str);
	public String escapeSql(String param_str);
	public String escapeXss(String param_str);
	public String filterNum(String param_str);
	public String formatHtmlBr(String param_str);
	public boolean isNum(String param_str);
	public long parseDate(String param_str);
	public String replaceStr(String param_str, String param_sub_str, String param_replace_with_str);
}
