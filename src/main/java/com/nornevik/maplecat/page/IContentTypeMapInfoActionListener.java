package com.nornevik.maplecat.page;

/**
 * Callbacks for adding, removing and replacing content type map infos.
 */
public interface IContentTypeMapInfoActionListener {
  public void addContentTypeMapInfo(IContentTypeMapInfo iContentTypeMapInfo);

  public void removeContentTypeMapInfo(IContentTypeMapInfo iContentTypeMapInfo);

  public void updateContentTypeMapInfo(IContentTypeMapInfo oldContentTypeMapInfo, IContentTypeMapInfo newContentTypeMapInfo);
}
