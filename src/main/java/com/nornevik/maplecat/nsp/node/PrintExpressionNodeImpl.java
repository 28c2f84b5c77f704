package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Element for a print expression; its one child holds the expression text.
 */
public class PrintExpressionNodeImpl extends ElementNodeImpl {
  public PrintExpressionNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("PrintExpression");
  }
}
