package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingMapInfo;

/**
 * Callbacks for adding, removing and replacing end-point filter map infos.
 */
public interface IEndPointFilterMapInfoActionListener {
  public void addEndPointFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void removeEndPointFilterMapInfo(ILoadingMapInfo iLoadingMapInfo);

  public void updateEndPointFilterMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);
}
