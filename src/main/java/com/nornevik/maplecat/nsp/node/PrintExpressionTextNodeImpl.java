package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.TextNodeImpl;

/**
 * Text node whose name is set to PrintExpressionText after construction.
 */
public class PrintExpressionTextNodeImpl extends TextNodeImpl {
  public PrintExpressionTextNodeImpl(StringBuffer text_strBuffer) {
    super(text_strBuffer);
    node_name = "PrintExpressionText";
  }

  public PrintExpressionTextNodeImpl(String text_str) {
    super(text_str);
    node_name = "PrintExpressionText";
  }
}
