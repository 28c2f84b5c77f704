package com.nornevik.maplecat.nsp.generator;

/**
 * Writes the text of a script fragment as it is, one script line per source line.
 */
public class ServerScriptTextNodeSrcGenerator extends ANodeSrcGenerator {
  public ServerScriptTextNodeSrcGenerator() {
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
