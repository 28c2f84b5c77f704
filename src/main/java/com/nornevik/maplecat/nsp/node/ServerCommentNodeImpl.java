package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element for a server comment; it generates nothing.
 */
public class ServerCommentNodeImpl extends ElementNodeImpl {
  public ServerCommentNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("ServerComment");
  }
}
