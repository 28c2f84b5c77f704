package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element for a server script fragment; its one child holds the script text.
 */
public class ServerScriptFragmentNodeImpl extends ElementNodeImpl {
  public ServerScriptFragmentNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("ServerScriptFragment");
  }
}
