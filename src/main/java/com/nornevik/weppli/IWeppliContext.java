/*
 * Declares what one weppli offers its code: attributes, init attributes and a lock, object
 * creation by name, script sources, request dispatchers, resource and real-path lookups, version
 * numbers, its name, other contexts by URI path, and logging.
 */
package com.nornevik.weppli;

import java.io.InputStream;
import java.net.URL;

/**
 * The context of one web application (weppli).
 */
public interface IWeppliContext
	extends IJsScriptContext
{
	/** @return the host context, or null when the weppli is not allowed to reach it */
	public IHostContext getHostContext();
	public Object getAttr(String attr_name);
	public String[] getAttrNames();
	public void setAttr(String attr_name, Object attr_value);
	public void removeAttr(String attr_name);
	public String getInitAttr(String init_attr_name);
	public String[] getInitAttrNames();
	/**
	 * Lock and unlock are separate calls, so a caller must pair them itself, for example with
	 * unlock in a finally block.
	 */
	public void lock();
	public void unlock();
	public Object createObject(String obj_name);
	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name);
	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name);
	public IRequestDispatcher getRequestDispatcher(String uri_path);
	public IRequestDispatcher getNamedDispatcher(String name);
	public IRequestDispatcher getNamedDispatcher(String name, String dispatch_param_query_str);
	/**
	 * A resource path can be read as a URL, opened as an InputStream or, used as a prefix, listed
	 * as String paths.
	 */
	public URL getResourceUrl(String virtual_path);
	public InputStream getResourceAsStream(String virtual_path);
	public String[] getResourcePaths(String path_prefix);
	public String getMimeType(String filename);
	public int getMajorVersion();
	public int getMinorVersion();
	public String getResolvedRealPath(String virtual_path);
	public String getUnresolvedRealPath(String virtual_path);
	public IWeppliContext getWeppliContext(String uri_path);
	public String getWeppliName();
	public void log(String message);
	public void log(String message, Throwable t);
}
