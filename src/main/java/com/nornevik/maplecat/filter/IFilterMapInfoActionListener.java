package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingMapInfo;

/**
 * Callbacks for adding, removing and replacing filter map infos.
 */
public interface IFilterMapInfoActionListener {
  public void addFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void removeFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void updateFilterMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);
}
