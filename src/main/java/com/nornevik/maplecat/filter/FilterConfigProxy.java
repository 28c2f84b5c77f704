/*
 * Delegates every IFilterConfig call unchanged to a wrapped config, which hides the wrapped
 * object's own type from the filter.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.weppli.IFilterConfig;

public class FilterConfigProxy implements IFilterConfig {
  
  /**
   * With a null wrapped config, each getter throws a NullPointerException.
   */
  private IFilterConfig wrappedFilterConfig = null;
  
  public FilterConfigProxy(IFilterConfig wrappedFilterConfig) {
    this.wrappedFilterConfig = wrappedFilterConfig;
  }
  
  public String getFilterName() {
    return (wrappedFilterConfig.getFilterName());
  }
  public String getInitAttr(String name) {
    return (wrappedFilterConfig.getInitAttr(name));
  }
  public String[] getInitAttrNames() {
    return (wrappedFilterConfig.getInitAttrNames());
  }
  public Object getContext() {
    return (wrappedFilterConfig.getContext());
  }
  
}
