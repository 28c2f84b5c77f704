/*
 * Creates filters lazily by name. setCachedObjInfo registers a loading record that names a class.
 * On the first request, getObj instantiates that class, calls initConfig, and stores the instance
 * in cacheContext for reuse. Removal destroys any cached instance. Every method holds the instance
 * lock, so each name is instantiated once.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.LoadingCache;
import com.nornevik.weppli.IFilter;

public class FilterLoadingCache extends LoadingCache {
  
  public FilterLoadingCache() {
    super();
  }

  public boolean hasFilter(String name) {
    return (super.hasObj(name));
  }

  public IFilter getFilter(String name) {
    return ((IFilter)(getObj(name)));
  }
  
  /**
   * Returns null when no record is registered under the name. The instance is stored only after
   * initConfig returns, so a throwing initConfig leaves nothing cached and the next call tries
   * again.
   */
  public Object getObj(String idt_name) {
    synchronized (this) {
      Object ret_obj = cacheContext.getAttr(idt_name);
      if (ret_obj == null) {
        Object temp_obj = loadingInfoContext.getAttr(idt_name);
        if (temp_obj != null) {
          ILoadingInfo iLoadingInfo = (ILoadingInfo) temp_obj;
          ret_obj = this.instantiateObject(iLoadingInfo.getLoadClassName());
          ((IFilter) ret_obj).initConfig(new LoadingInfoFilterConfigAdapter(iLoadingInfo, wrappingContext));
          cacheContext.setAttr(idt_name, ret_obj);
        }
      }
      return (ret_obj);
    }
  }

  /**
   * Re-registering a name does not drop an instance already cached under it; getObj keeps
   * returning that instance until it is removed.
   */
  public void setCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized (this) {
      loadingInfoContext.setAttr(iLoadingInfo.getIdt_Name(), iLoadingInfo);
    }
  }

  public void removeCachedObjInfo(String idt_name) {
    synchronized(this) {
      Object cached_obj = cacheContext.getAttr(idt_name);
      if (cached_obj != null) {
        ((IFilter) cached_obj).destroy();
        cacheContext.removeAttr(idt_name);
      }
      loadingInfoContext.removeAttr(idt_name);
    }
  }

  public void removeCachedObjInfo(ILoadingInfo iLoadingInfo) {
    synchronized(this) {
      removeCachedObjInfo(iLoadingInfo.getIdt_Name());
    }
  }
  
  /**
   * Iterates the registered records, so each one is removed along with its cached instance, if
   * any.
   */
  public void removeAllCachedObjInfos() {
    synchronized (this) {
      String idt_name_arr[] = loadingInfoContext.getAttrKeys();
      for (int i = 0, l =idt_name_arr.length; i < l; i++) {
        removeCachedObjInfo(idt_name_arr[i]);
      }
    }
  }
  
  /**
   * Destroys and drops the instances but keeps the loading records, so a later getObj creates
   * fresh filters.
   */
  public void clearAllCachedObjs() {
    synchronized (this) {
      String idt_name_arr[] = cacheContext.getAttrKeys();
      for (int i = 0, l = idt_name_arr.length; i < l; i++) {
        Object cached_obj = cacheContext.getAttr(idt_name_arr[i]);
        if (cached_obj != null) {
          ((IFilter) cached_obj).destroy();
        }
      }
      cacheContext.removeAllAttrs();
    }
  }
  
}
