package com.nornevik.maplecat.weblet;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.LoadingCache;
import com.nornevik.weppli.IWeblet;
import com.nornevik.weppli.IWeppliContext;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamContext;

/**
 * Weblet loading infos sorted by priority, keyed by idt name, and the weblets created from them.
 * A weblet is created on its first request and kept until its info is added again or removed, or
 * until clearAllCachedObjs(). The wrapping context must be an IWeppliContext.
 */
public class WebletPrioritizedLoadingCache extends LoadingCache {
  protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;

  public WebletPrioritizedLoadingCache() {
    super();
    this.loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext(false, true);
  }

  public IWeblet getWeblet(String idt_name) {
    return (IWeblet) getObj(idt_name);
  }

  /**
   * Creates the weblet on first request and caches it only after initConfig returns. Unknown names
   * return null.
   */
  public Object getObj(String idt_name) {
    synchronized (this) {
      Object ret_obj = cacheContext.getAttr(idt_name);
      if (ret_obj == null) {
        ILoadingInfo iLoadingInfo = (ILoadingInfo) loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam(idt_name);
        if (iLoadingInfo != null) {
          ret_obj = instantiateObject(iLoadingInfo.getLoadClassName());
          ((IWeblet) ret_obj).initConfig(new LoadingInfoWebletConfigAdapter(iLoadingInfo, (IWeppliContext) wrappingContext));
          cacheContext.setAttr(idt_name, ret_obj);
        }
      }
      return ret_obj;
    }
  }

  /**
   * A weblet already created under the same name is dropped, so the next request uses the new
   * info.
   */
  public void addCachedObjInfo(ILoadingInfo iLoadingInfo, String priority_str) {
    synchronized (this) {
      cacheContext.removeAttr(iLoadingInfo.getIdt_Name());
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
   * Null is ignored. The weblet created under the info's name is dropped.
   */
  public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized (this) {
      if (iLoadingInfo == null) {
        return;
      }
      cacheContext.removeAttr(iLoadingInfo.getIdt_Name());
      loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue(iLoadingInfo.getIdt_Name(), iLoadingInfo);
    }
  }

  /**
   * In priority order.
   */
  public Object[] getAllCachedObjInfosAsArr(Object[] type_arr) {
    return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr(type_arr);
  }

  /**
   * Drops all weblets but keeps the infos, so the next request creates fresh ones.
   */
  public void clearAllCachedObjs() {
    synchronized (this) {
      cacheContext.removeAllAttrs();
    }
  }
}
