package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.LoadingCache;
import com.nornevik.weppli.IFilter;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamContext;

/**
 * Filter loading infos sorted by priority, keyed by idt name, and the filters created from them.
 * A filter is created on its first request and kept until its info is added again or removed, or
 * until clearAllCachedObjs().
 */
public class FilterPrioritizedLoadingCache extends LoadingCache {
  protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;

  public FilterPrioritizedLoadingCache() {
    super();
    this.loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext(false, true);
  }

  public IFilter getFilter(String idt_name) {
    return (IFilter) getObj(idt_name);
  }

  /**
   * Creates the filter on first request and caches it only after initConfig returns. Unknown names
   * return null.
   */
  public Object getObj(String idt_name) {
    synchronized (this) {
      Object ret_obj = cacheContext.getAttr(idt_name);
      if (ret_obj == null) {
        ILoadingInfo iLoadingInfo = (ILoadingInfo) loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(idt_name);
        if (iLoadingInfo != null) {
          ret_obj = instantiateObject(iLoadingInfo.getLoadClassName());
          ((IFilter) ret_obj).initConfig(new LoadingInfoFilterConfigAdapter(iLoadingInfo, wrappingContext));
          cacheContext.setAttr(idt_name, ret_obj);
        }
      }
      return ret_obj;
    }
  }

  /**
   * A filter already created under the same name is destroyed, so the next request uses the new
   * info.
   */
  public void addCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str) {
    synchronized (this) {
      destroyCachedObj(iLoadingInfo.getIdt_Name());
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
   * Null is ignored. The filter created under the info's name is destroyed.
   */
  public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized (this) {
      if (iLoadingInfo == null) {
        return;
      }
      destroyCachedObj(iLoadingInfo.getIdt_Name());
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(iLoadingInfo.getIdt_Name(), iLoadingInfo);
    }
  }

  /**
   * In priority order.
   */
  public Object[] getAllCachedObjInfosAsArr(Object[] type_arr) {
    return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(type_arr);
  }

  public Object[] getAllCachedObjInfos() {
    return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValues();
  }

  /**
   * Destroys all filters but keeps the infos, so the next request creates fresh ones.
   */
  public void clearAllCachedObjs() {
    synchronized (this) {
      String idt_name_arr[] = cacheContext.getAttrKeys();
      for (int i = 0; i < idt_name_arr.length; i++) {
        destroyCachedObj(idt_name_arr[i]);
      }
    }
  }

  private void destroyCachedObj(String idt_name) {
    Object cached_obj = cacheContext.getAttr(idt_name);
    if (cached_obj != null) {
      cacheContext.removeAttr(idt_name);
      ((IFilter) cached_obj).destroy();
    }
  }
}
