package com.nornevik.maplecat.config;

/**
 * An ordered list of configurable objects.
 */
public interface HotConfigObjList {
  public void add(IHotConfigurableObj hotConfig);

  public void remove(IHotConfigurableObj hotConfig);

  public int getLength();

  public IHotConfigurableObj getItemAt(int index);
}
