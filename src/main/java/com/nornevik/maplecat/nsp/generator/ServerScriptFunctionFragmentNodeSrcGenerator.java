package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for a function fragment: the fragment itself writes nothing; its text child writes the declarations.
 */
public class ServerScriptFunctionFragmentNodeSrcGenerator extends ANodeSrcGenerator {
  public ServerScriptFunctionFragmentNodeSrcGenerator() {
  }
}
