package com.nornevik.weppli;

/**
 * The context of one virtual host.
 */
public interface IHostContext
	extends IJsScriptContext
{
	/** @return the motor context, or null when the host is not allowed to reach it */
	public IMotorContext getMotorContext();
	public Object getAttr(String attr_name);
	public String[] getAttrNames();
	public void setAttr(String attr_name, Object attr_value);
	public void removeAttr(String attr_name);
	public String getInitAttr(String init_attr_name);
	public String[] getInitAttrNames();
	public void lock();
	public void unlock();
	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name);
	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name);
}
