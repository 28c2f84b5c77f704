/*
 * Holds one request URI as received, together with a normalized copy computed once in the
 * constructor. It also carries a set of path pieces and existence flags that other code fills in
 * through plain setters. Every string field starts as the empty string, so a getter returns ""
 * rather than null until a setter runs; the setters store whatever they are given, null included.
 * The class has no behaviour beyond this, so its state is only as consistent as the code that
 * populates it.
 */
package com.nornevik.maplecat.http.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Contains parsed Weppli-specific parameters of a requested uri. Decouples the 
 * relationship of webapps from the actual uri-string.
 */
public class WebUri {

	/**
	 * Kept exactly as passed to the constructor, and it has no setter.
	 */
	String raw_uri_str = ""; // redundent. for debugging 
	
	/**
	 * Derived only in the constructor. Changing raw_uri_str elsewhere would not refresh it, since
	 * no setter exists for either field.
	 */
	String nomalized_uri_str = "";
	
	String actual_obj_name = "";
	
	String weppli_context_path = "";
	
	String weblet_full_path_str = "";
	String weblet_context_relative_path_str = "";
	String weblet_name_str = "";
	String weblet_context_relative_dir_str = "";
	String path_info_str = "";
	String path_param_string_str = "";
	String query_string_str = "";
	
	// this would be the path of the current requested uri, used at map-lookups. 
	String map_scan_path = "";
	
	/**
	 * All three flags default to false. A WebUri whose flags were never set reads as non-existent,
	 * not a directory, and with no execution target.
	 */
	boolean fg_path_really_exists = false;
	boolean fg_is_directory = false;
	boolean fg_execution_target_exists = false;
	
	/**
	 * java.net.URI.normalize removes "." segments and resolves ".." against earlier segments. For
	 * example, "/a/./b/../c" becomes "/a/c". A syntax error is rethrown unchecked as
	 * RuntimeException, and a null argument makes the URI constructor throw NullPointerException.
	 */
	public WebUri( String p_raw_uri ) {
		raw_uri_str = p_raw_uri;
		try {
			nomalized_uri_str = new URI(raw_uri_str)
				.normalize().toString();
		} catch (URISyntaxException use) {
			throw new RuntimeException(use);
		}
	}
	
	public boolean getFg_path_really_exists() {
		return fg_path_really_exists;
	}
	public void setFg_path_really_exists(boolean fg_path_really_exists) {
		this.fg_path_really_exists = fg_path_really_exists;
	}
	public boolean getFg_is_directory() {
		return fg_is_directory;
	}
	public void setFg_is_directory(boolean fg_is_directory) {
		this.fg_is_directory = fg_is_directory;
	}
	public String getActual_obj_name() {
		return actual_obj_name;
	}
	public void setActual_obj_name(String p_actual_obj_name) {
		this.actual_obj_name = p_actual_obj_name;
	}
	public boolean getFg_execution_target_exists() {
		return fg_execution_target_exists;
	}
	public void setFg_execution_target_exists(boolean fg_execution_target_exists) {
		this.fg_execution_target_exists = fg_execution_target_exists;
	}
	/**
	 * Returns the unnormalized string, which can still contain "." or ".." segments that
	 * getNormalized_uri has removed.
	 */
	public String getRaw_uri() {
		return raw_uri_str;
	}
	public String getNormalized_uri() {
		return nomalized_uri_str;
	}
	public String getMap_scan_path() {
		return map_scan_path;
	}
	/**
	 * Stored without any check, so the value is only as consistent with the other path fields as
	 * the caller makes it.
	 */
	public void setMap_scan_path(String map_scan_path) {
		this.map_scan_path = map_scan_path;
	}
	public String getWeppli_context_path() {
		return weppli_context_path;
	}
	public void setWeppli_context_path(String p_weppli_context_path) {
		this.weppli_context_path = p_weppli_context_path;
	}
	public String getWeblet_full_path() {
		return weblet_full_path_str;
	}
	public void setWeblet_full_path(String p_weblet_full_path) {
		this.weblet_full_path_str = p_weblet_full_path;
	}
	public String getWeblet_context_relative_path() {
		return weblet_context_relative_path_str;
	}
	public void setWeblet_context_relative_path(String p_weblet_context_relative_path) {
		this.weblet_context_relative_path_str = p_weblet_context_relative_path;
	}
	public String getWeblet_name() {
		return weblet_name_str;
	}
	public void setWeblet_name(String p_weblet_name) {
		this.weblet_name_str = p_weblet_name;
	}
	public String getWeblet_context_relative_dir() {
		return weblet_context_relative_dir_str;
	}
	public void setWeblet_context_relative_dir(String p_weblet_context_relative_dir) {
		this.weblet_context_relative_dir_str = p_weblet_context_relative_dir;
	}
	public String getPath_info() {
		return path_info_str;
	}
	public void setPath_info(String p_path_info) {
		this.path_info_str = p_path_info;
	}
	public String getPath_param_string() {
		return path_param_string_str;
	}
	public void setPath_param_string(String p_path_param_string) {
		this.path_param_string_str = p_path_param_string;
	}
	public String getQuery_string() {
		return query_string_str;
	}
	public void setQuery_string(String p_query_string) {
		this.query_string_str = p_query_string;
	}
}
