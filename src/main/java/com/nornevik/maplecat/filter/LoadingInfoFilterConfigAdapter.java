package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.weppli.IFilterConfig;

/**
 * Filter config read live from a loading info: the filter name is the info's idt name and the init
 * attributes are the info's attributes.
 */
public class LoadingInfoFilterConfigAdapter implements IFilterConfig {
  private ILoadingInfo iLoadingInfo = null;
  private Object wrappingContext = null;

  public LoadingInfoFilterConfigAdapter(ILoadingInfo iLoadingInfo, Object wrappingContext) {
    this.iLoadingInfo = iLoadingInfo;
    this.wrappingContext = wrappingContext;
  }

  public String getFilterName() {
    return iLoadingInfo.getIdt_Name();
  }

  public String getInitAttr(String name) {
    return iLoadingInfo.getAttr(name);
  }

  public String[] getInitAttrNames() {
    return iLoadingInfo.getAttrKeys();
  }

  public Object getContext() {
    return wrappingContext;
  }
}
