/*
 * Writes extra head HTML from a request attribute; when that attribute is absent, the tag's own
 * body is written instead, provided it is non-empty.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

public class PageTemplateExtraHeadContentTag extends ANspTag {
  /**
   * Carries the lookup result from handleStartTag to handleAfterBodyEval; an empty string counts
   * as set and suppresses the body.
   */
  String content_html_str = null;

  public int handleStartTag() {
    content_html_str = (String)tagContext.getRequest().getAttr("Motor.page_template_extra_head_content_html_str");
    if (content_html_str != null) {
      getParentBodyBuffer().println(content_html_str);
    }
    return CONT_EVAL;
  }

  public int handleAfterBodyEval() {
    if (content_html_str == null) {
      String body_str =  bodyBuffer.getBufferAsStr();
      if (isSpecified(body_str)) {
        getParentBodyBuffer().println(body_str);
      }
    }
    return CONT_EVAL;
  }
}
