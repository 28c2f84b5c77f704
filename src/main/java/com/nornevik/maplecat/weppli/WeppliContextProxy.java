/*
 * Holds one IWeppliContext and answers every IWeppliContext method by calling the same method on
 * it with the same arguments, returning its result untouched. The wrapped reference is the only
 * state. It is set once in the constructor and nothing here changes it. So attribute storage,
 * locking, dispatcher and resource lookups and logging all happen in the wrapped context, and
 * changes made through the proxy show up there directly.
 */
package com.nornevik.maplecat.weppli;

import com.nornevik.weppli.IHostContext;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.IWeppliContext;

import java.io.InputStream;
import java.net.URL;

/**
 * Forwards every call unchanged to the wrapped weppli context. Scripts see it as weppliContext,
 * and the weppli's loaders hand it to the objects they create.
 */
public class WeppliContextProxy implements IWeppliContext {
	/**
	 * Written only by the constructor; the null initializer is always replaced, possibly by null.
	 */
	private IWeppliContext	wrappedWeppliContext = null;

	/**
	 * No null check: a null argument is stored, and every forwarding call then fails with
	 * NullPointerException.
	 */
	public WeppliContextProxy(IWeppliContext wrappedWeppliContext) {
		this.wrappedWeppliContext = wrappedWeppliContext;
	}

	/**
	 * The host context comes back exactly as the wrapped context returns it, null included, and is
	 * not wrapped in a proxy of its own.
	 */
	public IHostContext getHostContext() {
		return wrappedWeppliContext.getHostContext();
	}
	public Object getAttr(String param_attr_name) {
		return wrappedWeppliContext.getAttr(param_attr_name);
	}
	public String[] getAttrNames() {
		return wrappedWeppliContext.getAttrNames();
	}
	public void setAttr(String param_attr_name, Object param_attr_value) {
		wrappedWeppliContext.setAttr(param_attr_name, param_attr_value);
	}
	public void removeAttr(String param_attr_name) {
		wrappedWeppliContext.removeAttr(param_attr_name);
	}
	public String getInitAttr(String param_init_attr_name) {
		return wrappedWeppliContext.getInitAttr(param_init_attr_name);
	}
	public String[] getInitAttrNames() {
		return wrappedWeppliContext.getInitAttrNames();
	}
	/**
	 * The proxy adds no locking of its own; lock and unlock reach the same wrapped context, so
	 * callers must pair them as that context requires.
	 */
	public void lock() {
		wrappedWeppliContext.lock();
	}
	public void unlock() {
		wrappedWeppliContext.unlock();
	}
	public Object createObject(String obj_name) {
		return wrappedWeppliContext.createObject(obj_name);
	}

	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name) {
		return wrappedWeppliContext.getScriptForJsTag(tag_prefix, tag_package, tag_name);
	}
	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name) {
		return wrappedWeppliContext.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
	}
	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
		return wrappedWeppliContext.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);
	}
	public String getScriptForJsLib(String jslib_src) {
		return wrappedWeppliContext.getScriptForJsLib(jslib_src);
	}

	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		return wrappedWeppliContext.getRequestDispatcher(uri_path);
	}
	public IRequestDispatcher getNamedDispatcher(String name) {
		return wrappedWeppliContext.getNamedDispatcher(name);
	}
	public IRequestDispatcher getNamedDispatcher(String name, String dispatch_param_query_str) {
		return wrappedWeppliContext.getNamedDispatcher(name, dispatch_param_query_str);
	}
	public URL getResourceUrl(String virtual_path) {
		return wrappedWeppliContext.getResourceUrl(virtual_path);
	}
	public InputStream getResourceAsStream(String virtual_path) {
		return wrappedWeppliContext.getResourceAsStream(virtual_path);
	}
	public String[] getResourcePaths(String path_prefix) {
		return wrappedWeppliContext.getResourcePaths(path_prefix);
	}
	public String getMimeType(String filename) {
		return wrappedWeppliContext.getMimeType(filename);
	}
	public int getMajorVersion() {
		return wrappedWeppliContext.getMajorVersion();
	}
	public int getMinorVersion() {
		return wrappedWeppliContext.getMinorVersion();
	}
	public String getResolvedRealPath(String virtual_path) {
		return wrappedWeppliContext.getResolvedRealPath(virtual_path);
	}
	public String getUnresolvedRealPath(String virtual_path) {
		return wrappedWeppliContext.getUnresolvedRealPath(virtual_path);
	}
	/**
	 * Returns the other context unwrapped, so code that reaches a weppli through this method gets
	 * no proxy around it.
	 */
	public IWeppliContext getWeppliContext(String uri_path) {
		return wrappedWeppliContext.getWeppliContext(uri_path);
	}
	public String getWeppliName() {
		return wrappedWeppliContext.getWeppliName();
	}
	public void log(String message) {
		wrappedWeppliContext.log(message);
	}
	/**
	 * The throwable is passed on as given; this overload and log(String) each go to the matching
	 * wrapped overload.
	 */
	public void log(String message, Throwable t) {
		wrappedWeppliContext.log(message, t);
	}
}
