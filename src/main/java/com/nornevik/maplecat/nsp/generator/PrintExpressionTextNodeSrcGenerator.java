package com.nornevik.maplecat.nsp.generator;

/**
 * Writes resOut.print((expression)); for the text of a print expression. An expression over
 * several lines keeps one script line per source line: the call opens on the first line and
 * closes on the last, the line of "%>".
 */
public class PrintExpressionTextNodeSrcGenerator extends ANodeSrcGenerator {
  public PrintExpressionTextNodeSrcGenerator() {
  }

  @Override
  public void handleNode() {
    String[] lines = splitTextLines();
    if (lines.length == 0 || lines[lines.length - 1].endsWith("\n")) {
      // The call closes on the line of "%>", so a // comment ending the expression cannot hide it.
      String[] all_lines = new String[lines.length + 1];
      System.arraycopy(lines, 0, all_lines, 0, lines.length);
      all_lines[lines.length] = "";
      lines = all_lines;
    }
    for (int i = 0; i < lines.length; i++) {
      String js_code = encodeToJavaStr(lines[i]);
      if (i == 0) {
        js_code = "resOut.print((" + js_code;
      }
      if (i == lines.length - 1) {
        js_code = js_code + "));";
      }
      outBuildWriter.println("\t\t\t\t", js_code,
          getDebugInfo(i, (i == 0) ? curr_node.getNodeSrcCol() : 1));
    }
  }
}
