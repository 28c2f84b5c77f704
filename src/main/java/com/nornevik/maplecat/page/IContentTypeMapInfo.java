package com.nornevik.maplecat.page;

import com.nornevik.maplecat.config.IPriorityInfo;

/**
 * Maps extension patterns such as "*.css" to one content type. "*" stands for the default type,
 * "*.nsp" for the default type of NSP pages.
 */
public interface IContentTypeMapInfo extends IPriorityInfo {
  public String[] getExtTypes();

  public String getContentType();
}
