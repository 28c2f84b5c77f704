package com.nornevik.maplecat.config;

/**
 * An info that holds the object created from it.
 */
public interface ICachingInfo {
  public Object getCachedObj();

  public void setCachedObj(Object cachedObj);

  public String getCachedObjName();

  public String getCachedObjClassName();
}
