/*
 * Declares the motor-wide context: attributes, String init attributes, a lock/unlock pair, and
 * scripts for tags and scriptlets, plus the JS filter and jslib sources inherited from
 * IJsScriptContext.
 */
package com.nornevik.weppli;

/**
 * The motor-wide context: attributes, init attributes, locking and script sources.
 */
public interface IMotorContext
	extends IJsScriptContext
{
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
