/*
 * Builds the readable tag name used in error messages: jstag, ui, button gives jstag:button
 * tag_package="ui", or jstag:button without a package.
 */
package com.nornevik.maplecat.nsp.jstag;

import jp.nihonsoft.util.GenUtils;

public class JsTagUtils {
    public static String getJsTagFullName(String tag_prefix, String tag_package, String tag_name) {
    String jstag_full_name = "";
    if (GenUtils.isSpecified(tag_package)) {
      jstag_full_name = tag_prefix + ":" + tag_name + " tag_package=\"" + tag_package + "\"";
    } else {
      jstag_full_name = tag_prefix + ":" + tag_name;
    }
    return jstag_full_name;
  } // getJsTagFullName()
}
