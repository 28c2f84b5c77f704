package com.nornevik.weppli;

/**
 * A context that serves JavaScript sources to JS filters and to jslib imports.
 */
public interface IJsScriptContext {
	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name);
	public String getScriptForJsLib(String jslib_src);
}
