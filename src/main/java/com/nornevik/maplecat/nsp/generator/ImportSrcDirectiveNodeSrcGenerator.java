package com.nornevik.maplecat.nsp.generator;

/**
 * Writes the import directive as the script line //#import jslib_src="...", which Importer reads
 * back before the script runs.
 */
public class ImportSrcDirectiveNodeSrcGenerator extends ANodeSrcGenerator {
  public ImportSrcDirectiveNodeSrcGenerator() {
  }

  @Override
  public void handleNode() {
    outBuildWriter.println("\t\t\t\t", encodeToJavaStr(getDirectiveLine("//#import")),
        getDebugInfo(0, curr_node.getNodeSrcCol()));
  }
}
