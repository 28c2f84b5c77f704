package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for a node of no known type: writes nothing for the node; its children are generated as usual.
 */
public class UnknownNodeSrcGenerator extends ANodeSrcGenerator {
  public UnknownNodeSrcGenerator() {
  }
}
