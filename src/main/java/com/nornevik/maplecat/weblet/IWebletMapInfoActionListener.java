package com.nornevik.maplecat.weblet;

import com.nornevik.maplecat.config.ILoadingMapInfo;

/**
 * Callbacks for adding, removing and replacing weblet map infos.
 */
public interface IWebletMapInfoActionListener {
  public void addWebletMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void removeWebletMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void updateWebletMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);
}
