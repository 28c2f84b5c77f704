package com.nornevik.weppli;

/**
 * The configuration a weblet is given: its name, init attributes and context.
 */
public interface IWebletConfig {
	public String getInitAttr(String init_attr_name);
	public String[] getInitAttrNames();
	public String getWebletName();
	public IWeppliContext getWeppliContext();
}
