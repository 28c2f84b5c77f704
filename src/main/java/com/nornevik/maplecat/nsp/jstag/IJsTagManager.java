/*
 * Extends the tag manager contract with a lookup from tag identity to script path.
 */
package com.nornevik.maplecat.nsp.jstag;

import com.nornevik.weppli.nsp.ntag.ITagManager;

public interface IJsTagManager extends ITagManager {

  public String getTagScriptPath(String tag_prefix, String tag_package, String tag_name);
}
