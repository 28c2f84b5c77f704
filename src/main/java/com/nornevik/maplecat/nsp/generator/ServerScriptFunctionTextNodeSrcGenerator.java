package com.nornevik.maplecat.nsp.generator;

/**
 * Writes the declarations of a function fragment as they are, one script line per source line.
 */
public class ServerScriptFunctionTextNodeSrcGenerator extends ANodeSrcGenerator {
  public ServerScriptFunctionTextNodeSrcGenerator() {
  }

  @Override
  public void handleNode() {
    String[] lines = splitTextLines();
    for (int i = 0; i < lines.length; i++) {
      outBuildWriter.println("\t\t\t\t", encodeToJavaStr(lines[i]),
          getDebugInfo(i, (i == 0) ? curr_node.getNodeSrcCol() : 1));
    }
  }
}
