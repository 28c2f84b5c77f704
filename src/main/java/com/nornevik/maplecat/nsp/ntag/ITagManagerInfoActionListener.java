/*
 * Callback contract for being told when tag-manager loading info is added, removed, or swapped for
 * a newer entry.
 */
package com.nornevik.maplecat.nsp.ntag;

import com.nornevik.maplecat.config.ILoadingInfo;

public interface ITagManagerInfoActionListener {
  void addTagManagerInfo(ILoadingInfo tagManagerInfo);
  void removeTagManagerInfo(ILoadingInfo tagManagerInfo);
  void updateTagManagerInfo(ILoadingInfo oldInfo, ILoadingInfo newInfo);
} // end public interface ITagManagerInfoActionListener
