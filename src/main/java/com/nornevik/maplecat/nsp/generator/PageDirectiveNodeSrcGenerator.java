package com.nornevik.maplecat.nsp.generator;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Writes the page directive as the script comment //#page ... (skipped by Importer), and for a
 * content_type attribute a call setting the response content type.
 */
public class PageDirectiveNodeSrcGenerator extends ANodeSrcGenerator {
  public PageDirectiveNodeSrcGenerator() {
  }

  @Override
  public void handleNode() {
    String debug_info = getDebugInfo(0, curr_node.getNodeSrcCol());
    outBuildWriter.println("\t\t\t\t", encodeToJavaStr(getDirectiveLine("//#page")), debug_info);

    String content_type = ((ElementNodeImpl) curr_node).getAttribute("content_type");
    if (content_type != null) {
      outBuildWriter.println("\t\t\t\t", "response.setContentType(\\\""
          + encodeToJsUnicodeEscapeSequenceForJsString(content_type) + "\\\");", debug_info);
    }
  }
}
