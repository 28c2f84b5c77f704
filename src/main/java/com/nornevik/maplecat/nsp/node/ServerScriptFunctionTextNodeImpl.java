package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.TextNodeImpl;

/**
 * Text node whose name is set to ServerScriptFunctionText after construction.
 */
public class ServerScriptFunctionTextNodeImpl extends TextNodeImpl {
  public ServerScriptFunctionTextNodeImpl(StringBuffer text_strBuffer) {
    super(text_strBuffer);
    node_name = "ServerScriptFunctionText";
  }

  public ServerScriptFunctionTextNodeImpl(String text_str) {
    super(text_str);
    node_name = "ServerScriptFunctionText";
  }
}
