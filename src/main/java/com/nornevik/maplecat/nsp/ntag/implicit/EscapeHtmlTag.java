/*
 * After the tag body is evaluated, writes its buffered text HTML-escaped into the enclosing tag's
 * buffer, then lets evaluation continue.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

import jp.nihonsoft.util.GenUtils;

public class EscapeHtmlTag extends ANspTag {
  String template_url_def = "template_page_default.nsp";

  @Override
  public int handleAfterBodyEval() {
    getParentBodyBuffer().print(GenUtils.escapeHtml(bodyBuffer.getBufferAsStr()));
    return CONT_EVAL;
  }
}
