package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element for a server tag such as nsp:Include; the parser sets its real prefix, local name and
 * attributes, and the nodes of the tag body are its children.
 */
public class ServerTagNodeImpl extends ElementNodeImpl {
  public ServerTagNodeImpl(String prefix, String local_name) {
    super();
    setPrefix(prefix);
    setNodeLocalName(local_name);
  }
}
