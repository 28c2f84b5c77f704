package com.nornevik.maplecat.pagelet;

import com.nornevik.maplecat.config.ILoadingInfo;

/**
 * Callbacks for adding, removing and replacing pagelet loading infos.
 */
public interface IPageletInfoActionListener {
  public void addPageletInfo(ILoadingInfo iLoadingInfo);

  public void removePageletInfo(ILoadingInfo iLoadingInfo);

  public void updatePageletInfo(ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo);
}
