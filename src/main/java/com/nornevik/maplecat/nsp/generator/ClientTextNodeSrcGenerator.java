package com.nornevik.maplecat.nsp.generator;

import com.nornevik.maplecat.nsp.node.ImportSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeImpl;

import jp.nihonsoft.util.xml.ADomNode;

/**
 * Writes resOut.print("...") for each line of plain page text, line break included. Text of
 * blanks only right after a page or import directive writes nothing, so the directive lines stay
 * together at the top of the script, where Importer looks for them.
 */
public class ClientTextNodeSrcGenerator extends ANodeSrcGenerator {
  public ClientTextNodeSrcGenerator() {
  }

  @Override
  public void handleNode() {
    String[] lines = splitTextLines();
    if (isBlankAfterDirective(lines)) {
      return;
    }
    for (int i = 0; i < lines.length; i++) {
      outBuildWriter.println("\t\t\t\t",
          "resOut.print(\\\"" + encodeToJsUnicodeEscapeSequenceForJsString(lines[i]) + "\\\");",
          getDebugInfo(i, (i == 0) ? curr_node.getNodeSrcCol() : 1));
    }
  }

  private boolean isBlankAfterDirective(String[] lines) {
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().length() != 0) {
        return false;
      }
    }
    ADomNode parentNode = curr_node.getParentNode();
    if (parentNode == null) {
      return false;
    }
    ADomNode[] siblingNodes = parentNode.getChildNodesArr();
    for (int i = 1; i < siblingNodes.length; i++) {
      if (siblingNodes[i] == curr_node) {
        return (siblingNodes[i - 1] instanceof PageDirectiveNodeImpl)
            || (siblingNodes[i - 1] instanceof ImportSrcDirectiveNodeImpl);
      }
    }
    return false;
  }
}
