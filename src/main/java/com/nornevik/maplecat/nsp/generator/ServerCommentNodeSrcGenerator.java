package com.nornevik.maplecat.nsp.generator;

/**
 * Generator for a server comment, which leaves nothing in the page script.
 */
public class ServerCommentNodeSrcGenerator extends ANodeSrcGenerator {
  public ServerCommentNodeSrcGenerator() {
  }
}
