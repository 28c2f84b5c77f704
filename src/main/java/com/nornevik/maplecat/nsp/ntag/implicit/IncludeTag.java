/*
 * Includes the page named by page_url at this point, with its path adjusted for the template
 * directory depth; a missing page_url throws TagRtException.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.nsp.ntag.TagRtException;

public class IncludeTag extends ANspTag {
  public int handleStartTag() {
    int template_dir_order_diff = getTemplateDirDiffOrder();
    String include_page_url = getTagAttr("page_url");
    if (isSpecified(include_page_url)) {
      // Marks the request as inside an include so the included page can see it; the mark is
      // cleared once the include returns.
      tagContext.getRequest().setAttr("Motor.fg_from_include_dispatcher", "true");
      tagContext.getRequest().getRequestDispatcher(
          adjustDir(include_page_url, template_dir_order_diff))
          .include(tagContext.getRequest(), tagContext.getResponse());
      tagContext.getRequest().removeAttr("Motor.fg_from_include_dispatcher");
    } else {
      throw new TagRtException("page_url not specified.");
    }
    return CONT_EVAL;
  }
}
