package com.nornevik.maplecat.weblet;

import com.nornevik.maplecat.config.ILoadingInfo;

/**
 * Callbacks for adding, removing and replacing weblet loading infos.
 */
public interface IWebletInfoActionListener {
  public void addWebletInfo(ILoadingInfo iLoadingInfo);

  public void removeWebletInfo(ILoadingInfo iLoadingInfo);

  public void updateWebletInfo(ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo);
}
