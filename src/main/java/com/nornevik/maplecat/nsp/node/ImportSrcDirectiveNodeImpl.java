/*
 * Element node for an import-source directive, created with prefix nspi and local name
 * ImportSrcDirective.
 */
package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

public class ImportSrcDirectiveNodeImpl extends ElementNodeImpl {

  public ImportSrcDirectiveNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("ImportSrcDirective");
  }
}
