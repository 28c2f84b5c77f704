/*
 * Creates filters lazily, with each name mapped to one ICachingInfo that holds the class name and
 * the live instance and also serves as the filter's IFilterConfig. setCachedObjInfo accepts only
 * infos that implement IFilterConfig, which the cast in getObj relies on. getObj creates the
 * instance on first request and reuses it afterwards. The removal and clearing methods destroy
 * live instances and set them back to null in their infos.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ICachingInfo;
import com.nornevik.maplecat.config.LoadingWithCachingContextCache;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterConfig;

import jp.nihonsoft.util.config.ConfigRtException;

public class FilterLoadingWithCachingContextCache extends LoadingWithCachingContextCache {
  
  public FilterLoadingWithCachingContextCache() {
    super();
  }

  public boolean hasFilter(String name) {
    return super.hasObj(name);
  }

  public IFilter getFilter(String name) {
    return ((IFilter)(getObj(name)));
  }
  
  /**
   * Returns null for an unregistered name; otherwise it returns the instance held by the info,
   * creating it on the first call.
   */
  public Object getObj(String name) {
    synchronized (this) {
      Object ret_obj = null;
      Object temp_obj = cacheContext.getAttr(name);
      if (temp_obj != null) {
        ICachingInfo iCachingInfo = (ICachingInfo) temp_obj;
        ret_obj = iCachingInfo.getCachedObj();
        if (ret_obj == null) {
          ret_obj = this.instantiateObject(iCachingInfo.getCachedObjClassName());
          iCachingInfo.setCachedObj(ret_obj);
          ((IFilter) ret_obj).initConfig((IFilterConfig) iCachingInfo);
        }
      }
      return ret_obj;
    }
  }

  public void setCachedObjInfo(ICachingInfo iCachingInfo) {
    synchronized (this) {
      if (iCachingInfo instanceof IFilterConfig == false) {
        throw new ConfigRtException("IFilterConfig expected instead of: " + iCachingInfo);
      }
      // Keyed by getCachedObjName; a second info with the same name replaces the first in the map.
      cacheContext.setAttr(iCachingInfo.getCachedObjName(), iCachingInfo);
    }
  }

  public void removeCachedObjInfo(String obj_name) {
    synchronized(this) {
      ICachingInfo iCachingInfo = (ICachingInfo) cacheContext.getAttr(obj_name);
      Object cached_obj = iCachingInfo.getCachedObj();
      if (cached_obj != null) {
        ((IFilter) cached_obj).destroy();
        iCachingInfo.setCachedObj(null);
      }
      cacheContext.removeAttr(obj_name);
    }
  }

  public void removeCachedObjInfo(ICachingInfo iCachingInfo) {
    synchronized(this) {
      removeCachedObjInfo(iCachingInfo.getCachedObjName());
    }
  }
  
  /**
   * Destroys live instances but leaves every info registered, so a later getObj creates a new
   * instance from the same info.
   */
  public void clearAllCachedObjs() {
    synchronized (this) {
      String obj_name_arr[] = cacheContext.getAttrKeys();
      int obj_name_arr_length = obj_name_arr.length;
      for (int i = 0; i < obj_name_arr_length; i++) {
        ICachingInfo iCachingInfo = (ICachingInfo) cacheContext.getAttr(obj_name_arr[i]);
        Object cached_obj = iCachingInfo.getCachedObj();
        if (cached_obj != null) {
          ((IFilter) cached_obj).destroy();
          iCachingInfo.setCachedObj(null);
        }
      }
    }
  }
  
}
