package com.nornevik.weppli;

/**
 * A client session: its id, attributes and invalidation.
 */
public interface IHttpSessionContext {
	public String getSessionId();
	public Object getAttr(String attr_name);
	public String[] getAttrNames();
	public void setAttr(String attr_name, Object attr_value);
	public void removeAttr(String attr_name);
	public void invalidate();
}
