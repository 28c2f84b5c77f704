/*
 * Forwards each IMotorContext call to the wrapped context and returns its result unchanged, so
 * callers can hold this object instead of the wrapped one. The forwarded calls cover attribute
 * access, init attributes, lock and unlock, and script lookups for tags, scriptlets, filters and
 * libraries.
 */
package com.nornevik.maplecat.core;

import com.nornevik.weppli.IMotorContext;

public class MotorContextProxy implements IMotorContext {
	private IMotorContext	wrappedMotorContext = null;

	/**
	 * Null is accepted here; the first forwarded call then throws NullPointerException.
	 */
	public MotorContextProxy(IMotorContext wrappedMotorContext) {
		this.wrappedMotorContext = wrappedMotorContext;
	}

	public Object getAttr(String param_attr_name) {
		return wrappedMotorContext.getAttr(param_attr_name);
	}
	public String[] getAttrNames() {
		return wrappedMotorContext.getAttrNames();
	}
	public String getInitAttr(String param_init_attr_name) {
		return wrappedMotorContext.getInitAttr(param_init_attr_name);
	}
	public String[] getInitAttrNames() {
		return wrappedMotorContext.getInitAttrNames();
	}
	/**
	 * lock and unlock pass straight through, so pairing them is left to the caller and the wrapped
	 * context.
	 */
	public void lock() {
		wrappedMotorContext.lock();
	}
	public void removeAttr(String param_attr_name) {
		wrappedMotorContext.removeAttr(param_attr_name);
	}
	public void setAttr(String param_attr_name, Object param_attr_value) {
		wrappedMotorContext.setAttr(param_attr_name, param_attr_value);
	}
	public void unlock() {
		wrappedMotorContext.unlock();
	}

	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name) {
		return wrappedMotorContext.getScriptForJsTag(tag_prefix, tag_package, tag_name);
	}

	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name) {
		return wrappedMotorContext.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
	}

	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
		return wrappedMotorContext.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);
	}

	public String getScriptForJsLib(String jslib_src) {
		return wrappedMotorContext.getScriptForJsLib(jslib_src);
	}
}
