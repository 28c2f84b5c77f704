/*
 * Writes the tag body into the enclosing buffer with HTML special characters, spaces, newlines and
 * tabs turned into markup that shows the text as typed.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

import jp.nihonsoft.util.GenUtils;

public class FormatHtmlTag extends ANspTag {

  public int handleAfterBodyEval() {
    getParentBodyBuffer().print(formatHtml(bodyBuffer.getBufferAsStr()));
    return CONT_EVAL;
  }

  /**
   * Each char maps to the string at the same index: "a <b>" becomes "a&nbsp;&lt;b&gt;", and a tab
   * becomes four &nbsp;.
   */
  public static String formatHtml(String param_str) {
    char[] char_arr = new char[]{'&', '"', '<', '>', ' ', '\n',
      '\t'};
    String[] replace_str_arr = new String[]{"&amp;", "&quot;", "&lt;",
      "&gt;", "&nbsp;", "<br />", "&nbsp;&nbsp;&nbsp;&nbsp;"};

    return GenUtils.replaceChar(param_str, char_arr, replace_str_arr);
  }
}
