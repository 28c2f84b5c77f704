package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for a script fragment: the fragment itself writes nothing; its text child writes the script lines.
 */
public class ServerScriptFragmentNodeSrcGenerator extends ANodeSrcGenerator {
  public ServerScriptFragmentNodeSrcGenerator() {
  }
}
