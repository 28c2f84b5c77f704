/*
 * Supplies JsTag instances for a prefix and maps a tag's prefix, package and name to the relative
 * path of its script.
 */
package com.nornevik.maplecat.nsp.jstag;

import com.nornevik.maplecat.nsp.ntag.APrefixTagManager;
import com.nornevik.weppli.nsp.ntag.ITag;

import jp.nihonsoft.util.GenUtils;

public class JsTagManager extends APrefixTagManager implements IJsTagManager {
  protected String tag_prefix = "jstag";

  public JsTagManager() {
    configureChildClassLoader(getClass().getClassLoader());
  }

  @Override
  public ITag getTag(String tag_prefix, String tag_name) {
    System.out.println("Get tag: " + tag_prefix + ":" + tag_name);
    JsTag retTag = new JsTag();
    // Each request gets a fresh tag bound back to this manager; reuseTag does nothing, so tags are
    // not pooled.
    retTag.initTagInfo(this, tag_prefix, tag_name);
    return retTag;
  }

  @Override
  public void reuseTag(ITag iTag) {
  }

  @Override
  public String getTagScriptPath(String tag_prefix, String tag_package, String tag_name) {
    String tag_script_path = "";

    // Example: prefix jstag, package ui, name button gives jstag/ui/button.js; without a package,
    // jstag/button.js.
    if (GenUtils.isSpecified(tag_package)) {
      tag_script_path = tag_prefix + "/" + tag_package + "/" + tag_name + ".js";
    } else {
      tag_script_path = tag_prefix + "/" + tag_name + ".js";
    }
    System.out.println("tag_script_path: " + tag_script_path);
    return tag_script_path;
  } // getTagScriptPath
}
