/*
 * Holds a filter's name, the context object it was created with, and its init attributes. The
 * attributes start empty and are filled through the attrChanged and attrRemoved listener
 * callbacks, which write to the same StrAttrContext that getInitAttr and getInitAttrNames read.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.weppli.IFilterConfig;

import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.StrAttrContext;

public class FilterConfigImpl implements IFilterConfig, IStrAttrActionListener {
  
  private StrAttrContext initStrAttrContext = null;
  private String filter_name = "";
  /**
   * Returned as given by getContext; this class never inspects it.
   */
  private Object wrappingContext = null;
  
  public FilterConfigImpl(String filter_name, Object wrappingContext) {
    this.filter_name = filter_name;
    this.wrappingContext = wrappingContext;
    initStrAttrContext = new StrAttrContext();
  }
  
  public String getFilterName() {
    return filter_name;
  }
  public String getInitAttr(String name) {
    return initStrAttrContext.getAttr(name);
  }
  public String[] getInitAttrNames() {
    return (initStrAttrContext.getAttrKeys());
  }
  public Object getContext() {
    return wrappingContext;
  }
  
  public void attrChanged(String key, String value) {
    initStrAttrContext.setAttr(key, value);
  }
  public void attrRemoved(String key) {
    initStrAttrContext.removeAttr(key);
  }
  
}
