/*
 * Text node for client-side text; both constructors keep the given text and set the node name to
 * ClientText.
 */
package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.TextNodeImpl;

public class ClientTextNodeImpl extends TextNodeImpl {
  public ClientTextNodeImpl(StringBuffer text_strBuffer) {
    super(text_strBuffer);
    node_name = "ClientText";
  }

  public ClientTextNodeImpl(String text_str) {
    super(text_str);
    node_name = "ClientText";
  }
}
