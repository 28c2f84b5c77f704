package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element for a server script function fragment; its one child holds the declarations.
 */
public class ServerScriptFunctionFragmentNodeImpl extends ElementNodeImpl {
  public ServerScriptFunctionFragmentNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("ServerScriptFunctionFragment");
  }
}
