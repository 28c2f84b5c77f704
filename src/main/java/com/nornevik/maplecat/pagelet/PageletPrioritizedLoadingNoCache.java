package com.nornevik.maplecat.pagelet;

import com.nornevik.maplecat.config.ILoadingInfo;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamContext;

/**
 * Pagelet loading infos sorted by priority, keyed by idt name. A pagelet is a URI path held in its
 * info under "pagelet_uri_path"; nothing is loaded or created, so there is no instance to cache.
 */
public class PageletPrioritizedLoadingNoCache {
  protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;
  protected Object wrappingContext = null;
  protected ClassLoader classLoader = null;

  public PageletPrioritizedLoadingNoCache() {
    this.loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext(false, true);
  }

  public void setWrappingContext(Object wrappingContext) {
    synchronized (this) {
      this.wrappingContext = wrappingContext;
    }
  }

  public void setClassLoader(ClassLoader classLoader) {
    synchronized (this) {
      this.classLoader = classLoader;
    }
  }

  /**
   * Nothing is created here, so nothing is cleared.
   */
  public void clearAllCachedObjs() {
  }

  /**
   * Null when no info has the name.
   */
  public String getPageletUriPath(String idt_name) {
    ILoadingInfo iLoadingInfo = (ILoadingInfo) loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(idt_name);
    if (iLoadingInfo == null) {
      return null;
    }
    return iLoadingInfo.getAttr("pagelet_uri_path");
  }

  public void addCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str) {
    synchronized (this) {
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.addParam(iLoadingInfo.getIdt_Name(), iLoadingInfo, priority_str);
    }
  }

  /**
   * Checks by value; false for null.
   */
  public boolean hasCachedObjInfo(ILoadingInfo iLoadingInfo) {
    if (iLoadingInfo == null) {
      return false;
    }
    return loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParamWithValue(iLoadingInfo);
  }

  /**
   * Null is ignored.
   */
  public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized (this) {
      if (iLoadingInfo == null) {
        return;
      }
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(iLoadingInfo.getIdt_Name(), iLoadingInfo);
    }
  }

  /**
   * In priority order.
   */
  public Object[] getAllCachedObjInfosAsArr(Object[] type_arr) {
    return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(type_arr);
  }
}
