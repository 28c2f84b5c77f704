package com.nornevik.maplecat.config;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * Base of the caches whose infos hold their own instances (ICachingInfo). cacheContext holds
 * name to info.
 */
public abstract class LoadingWithCachingContextCache {
  protected AttrContext cacheContext = null;

  public LoadingWithCachingContextCache() {
    cacheContext = new AttrContext();
  }

  public boolean hasObj(String name) {
    return cacheContext.hasAttr(name);
  }

  /**
   * Loads the class through the loader of the cache class and creates it with its no-arg
   * constructor; any failure is thrown as ConfigRtException.
   */
  public Object instantiateObject(String class_name) {
    try {
      return Class.forName(class_name, true, getClass().getClassLoader())
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ConfigRtException("Cannot instantiate class: " + class_name, e);
    }
  }

  public abstract Object getObj(String name);
}
