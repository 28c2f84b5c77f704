package com.nornevik.maplecat.config;

/**
 * What a cache needs to create one named object: its class name and its init attributes.
 */
public interface ILoadingInfo extends IPriorityInfo {
  public String getIdt_Name();

  public String getLoadClassName();

  public String getAttr(String name);

  public String[] getAttrKeys();
}
