package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element node with prefix nspi and local name PageDirective; holds the attributes of a page directive.
 */
public class PageDirectiveNodeImpl extends ElementNodeImpl {
  public PageDirectiveNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("PageDirective");
  }
}
