package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingInfo;

/**
 * Callbacks for adding, removing and replacing end-point filter loading infos.
 */
public interface IEndPointFilterInfoActionListener {
  public void addEndPointFilterInfo(ILoadingInfo iLoadingInfo);

  public void removeEndPointFilterInfo(ILoadingInfo iLoadingInfo);

  public void updateEndPointFilterInfo(ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo);
}
