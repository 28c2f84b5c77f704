package com.nornevik.maplecat.nsp.generator;

import com.nornevik.maplecat.nsp.ServerScriptStrBuildWriter;

import jp.nihonsoft.util.xml.ADomNode;

/**
 * Writes the Java source for one node of a page tree, and through the generator of the context,
 * for its children. configureNode must be called before generateNodeSrc.
 */
public interface INodeSrcGenerator {
  public void configureNode(ADomNode node, NspPageGenerationContext nspPageGenerationContext,
      ServerScriptStrBuildWriter outBuildWriter);

  public void generateNodeSrc();
}
