/*
 * Forwards the request to the page named by page_url, shifting the path by the template directory
 * depth difference, and throws TagRtException when page_url is missing.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.nsp.ntag.TagRtException;

public class ForwardTag extends ANspTag {
  public int handleStartTag() {
    int template_dir_order_diff = getTemplateDirDiffOrder();
    String forward_page_url = getTagAttr("page_url");
    if (isSpecified(forward_page_url)) {
      tagContext.getRequest().getRequestDispatcher(
          adjustDir(forward_page_url, template_dir_order_diff))
          .forward(tagContext.getRequest(), tagContext.getResponse());
    } else {
      throw new TagRtException("page_url not specified.");
    }
    return CONT_EVAL;
  }
}
