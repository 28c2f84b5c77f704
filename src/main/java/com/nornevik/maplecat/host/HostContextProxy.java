/*
 * Holds nothing but the wrapped IHostContext reference and delegates every method to it with the
 * same arguments and result. Attribute writes, removals and locking act on the wrapped context
 * itself, so they are seen by anyone else who holds it.
 */
package com.nornevik.maplecat.host;

import com.nornevik.weppli.IHostContext;
import com.nornevik.weppli.IMotorContext;

/**
 * Forwards every call unchanged to the wrapped host context, so scripts and loaders reach the
 * host only through the IHostContext interface.
 */
public class HostContextProxy implements IHostContext {
	/**
	 * Set only by the constructor; if it is null, every method throws NullPointerException on its
	 * first call.
	 */
	private IHostContext	wrappedHostContext = null;

	public HostContextProxy(IHostContext wrappedHostContext) {
		this.wrappedHostContext = wrappedHostContext;
	}

	public IMotorContext getMotorContext() {
		return wrappedHostContext.getMotorContext();
	}
	public Object getAttr(String param_attr_name) {
		return wrappedHostContext.getAttr(param_attr_name);
	}
	public String[] getAttrNames() {
		return wrappedHostContext.getAttrNames();
	}
	public void setAttr(String param_attr_name, Object param_attr_value) {
		wrappedHostContext.setAttr(param_attr_name, param_attr_value);
	}
	public void removeAttr(String param_attr_name) {
		wrappedHostContext.removeAttr(param_attr_name);
	}
	public String getInitAttr(String param_init_attr_name) {
		return wrappedHostContext.getInitAttr(param_init_attr_name);
	}
	public String[] getInitAttrNames() {
		return wrappedHostContext.getInitAttrNames();
	}
	/**
	 * The proxy keeps no lock state of its own, so a lock taken here is the wrapped context's lock
	 * and unlock() releases it there.
	 */
	public void lock() {
		wrappedHostContext.lock();
	}
	public void unlock() {
		wrappedHostContext.unlock();
	}

	/**
	 * The script lookups pass prefix, package and name through in the same order, unchecked and
	 * unchanged.
	 */
	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name) {
		return wrappedHostContext.getScriptForJsTag(tag_prefix, tag_package, tag_name);
	}

	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name) {
		return wrappedHostContext.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
	}

	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
		return wrappedHostContext.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);
	}

	public String getScriptForJsLib(String jslib_src) {
		return wrappedHostContext.getScriptForJsLib(jslib_src);
	}
}
