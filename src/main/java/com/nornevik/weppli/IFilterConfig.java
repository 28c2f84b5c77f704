package com.nornevik.weppli;

/**
 * The configuration a filter is given: its name, init attributes and the context it runs in.
 */
public interface IFilterConfig {
	public String getFilterName();
	public String getInitAttr(String init_attr_name);
	public String[] getInitAttrNames();
	public Object getContext();
}
