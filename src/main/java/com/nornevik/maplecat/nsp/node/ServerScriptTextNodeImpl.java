package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.TextNodeImpl;

/**
 * Text node whose name is set to ServerScriptText after construction.
 */
public class ServerScriptTextNodeImpl extends TextNodeImpl {
  public ServerScriptTextNodeImpl(StringBuffer text_strBuffer) {
    super(text_strBuffer);
    node_name = "ServerScriptText";
  }

  public ServerScriptTextNodeImpl(String text_str) {
    super(text_str);
    node_name = "ServerScriptText";
  }
}
