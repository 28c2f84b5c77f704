package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.config.ILoadingInfo;

/**
 * Callbacks for adding, removing and replacing filter loading infos.
 */
public interface IFilterInfoActionListener {
  public void addFilterInfo(ILoadingInfo iLoadingInfo);

  public void removeFilterInfo(ILoadingInfo iLoadingInfo);

  public void updateFilterInfo(ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo);
}
