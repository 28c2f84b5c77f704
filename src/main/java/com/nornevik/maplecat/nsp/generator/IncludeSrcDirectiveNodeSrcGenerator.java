package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for an include directive: the directive writes nothing itself; the nodes of the included file are its children and are generated in its place.
 */
public class IncludeSrcDirectiveNodeSrcGenerator extends ANodeSrcGenerator {
  public IncludeSrcDirectiveNodeSrcGenerator() {
  }
}
