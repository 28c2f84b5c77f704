package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for a print expression: the node itself writes nothing; its text child writes the print call.
 */
public class PrintExpressionNodeSrcGenerator extends ANodeSrcGenerator {
  public PrintExpressionNodeSrcGenerator() {
  }
}
