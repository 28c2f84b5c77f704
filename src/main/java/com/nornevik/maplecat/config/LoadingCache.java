package com.nornevik.maplecat.config;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * Base of the caches that create objects from loading infos by class name and keep the created
 * instances. cacheContext holds name to instance, loadingInfoContext name to info.
 */
public abstract class LoadingCache {
  protected AttrContext cacheContext = null;
  protected AttrContext loadingInfoContext = null;
  /**
   * Handed to the config of each created object.
   */
  protected Object wrappingContext = null;
  /**
   * While null, classes load through the loader of the cache class itself.
   */
  protected ClassLoader classLoader = null;

  public LoadingCache() {
    cacheContext = new AttrContext();
    loadingInfoContext = new AttrContext();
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

  public boolean hasObj(String name) {
    return loadingInfoContext.hasAttr(name);
  }

  /**
   * Loads the class and creates it with its no-arg constructor; any failure is thrown as
   * ConfigRtException.
   */
  public Object instantiateObject(String class_name) {
    ClassLoader temp_classLoader = classLoader;
    if (temp_classLoader == null) {
      temp_classLoader = getClass().getClassLoader();
    }
    try {
      return Class.forName(class_name, true, temp_classLoader).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ConfigRtException("Cannot instantiate class: " + class_name, e);
    }
  }

  public abstract Object getObj(String name);
}
