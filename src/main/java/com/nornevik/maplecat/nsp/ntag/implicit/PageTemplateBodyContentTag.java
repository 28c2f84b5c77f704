/*
 * Writes the page body HTML stored on the request into the enclosing buffer, or a centred
 * placeholder when none is set, and logs the value to standard output.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

public class PageTemplateBodyContentTag extends ANspTag {

  String body_content_html_default = "<center>HTML goes here.</center>";

  public int handleStartTag() {
    String temp_str = (String)
      tagContext.getRequest().getAttr("Motor.page_template_body_content_html_str");
    System.out.println("temp_str: " + temp_str);
    if (temp_str != null) {
      getParentBodyBuffer().println(temp_str);
    } else {
      getParentBodyBuffer().println(body_content_html_default);
    }
    return CONT_EVAL;
  }
}
