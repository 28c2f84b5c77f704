package com.nornevik.maplecat.pagelet;

import com.nornevik.maplecat.config.ILoadingMapInfo;

/**
 * Callbacks for adding, removing and replacing pagelet map infos.
 */
public interface IPageletMapInfoActionListener {
  public void addPageletMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void removePageletMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void updatePageletMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);
}
