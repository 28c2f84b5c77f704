package com.nornevik.maplecat.nsp.generator;

import com.nornevik.maplecat.nsp.ServerScriptStrBuildWriter;

import java.util.ArrayList;

import jp.nihonsoft.util.xml.ADomNode;
import jp.nihonsoft.util.xml.TextNodeImpl;

import org.w3c.dom.NamedNodeMap;

/**
 * Base of the node generators. generateNodeSrc runs handleNode, then a fresh generator for each
 * child (chosen by the page generator of the context), then handleAfterChildNodes, so a subclass
 * may keep state between its two calls.
 */
public abstract class ANodeSrcGenerator implements INodeSrcGenerator {

  protected ADomNode curr_node = null;
  protected NspPageGenerationContext nspPageGenerationContext = null;
  protected ServerScriptStrBuildWriter outBuildWriter = null;

  public void configureNode(ADomNode node, NspPageGenerationContext nspPageGenerationContext,
      ServerScriptStrBuildWriter outBuildWriter) {
    this.curr_node = node;
    this.nspPageGenerationContext = nspPageGenerationContext;
    this.outBuildWriter = outBuildWriter;
  }

  public void generateNodeSrc() {
    handleNode();

    ADomNode[] childNodes = curr_node.getChildNodesArr();
    for (int i = 0; i < childNodes.length; i++) {
      INodeSrcGenerator childSrcGenerator =
          nspPageGenerationContext.getNspGenerator().getNodeSrcGeneratorForNode(childNodes[i]);
      childSrcGenerator.configureNode(childNodes[i], nspPageGenerationContext, outBuildWriter);
      childSrcGenerator.generateNodeSrc();
    }

    handleAfterChildNodes();
  }

  /**
   * Runs before the children; writes nothing unless overridden.
   */
  public void handleNode() {
  }

  /**
   * Runs after the children; writes nothing unless overridden.
   */
  public void handleAfterChildNodes() {
  }

  /**
   * The debug comment that ends every emitted script line, read back by the error page:
   * line and 1-based column in the page source, and the source file.
   */
  protected String getDebugInfo(int line_offset, int col) {
    return " // ln=[" + (curr_node.getNodeSrcLine() + line_offset) + "], char=[" + col
        + "], file=[" + curr_node.getNodeSrc() + "]";
  }

  /**
   * Splits the text of the current text node into lines, each keeping its own line break
   * ("\n" or "\r\n"); a text with no break gives one element.
   */
  protected String[] splitTextLines() {
    String text = ((TextNodeImpl) curr_node).getText();
    ArrayList<String> lineList = new ArrayList<String>();
    int line_start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lineList.add(text.substring(line_start, i + 1));
        line_start = i + 1;
      }
    }
    if (line_start < text.length()) {
      lineList.add(text.substring(line_start));
    }
    return lineList.toArray(new String[0]);
  }

  /**
   * The directive with the attributes of the current node, e.g. //#import jslib_src="/a.js"; a
   * value holding a double quote is written in single quotes.
   */
  protected String getDirectiveLine(String directive) {
    StringBuilder lineBuilder = new StringBuilder(directive);
    NamedNodeMap attrs = curr_node.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      String attr_value = attrs.item(i).getNodeValue();
      char quote = (attr_value.indexOf('"') == -1) ? '"' : '\'';
      lineBuilder.append(' ').append(attrs.item(i).getNodeName()).append('=')
          .append(quote).append(attr_value).append(quote);
    }
    return lineBuilder.toString();
  }

  /**
   * Escapes raw script text for a Java string literal: backslash and double quote are escaped,
   * tab becomes \t, line breaks are dropped, and any char outside printable ASCII becomes a Java
   * unicode escape (the .java file is written in the platform charset).
   */
  protected static String encodeToJavaStr(String str) {
    StringBuilder ret_strBuilder = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '\\') {
        ret_strBuilder.append("\\\\");
      } else if (c == '"') {
        ret_strBuilder.append("\\\"");
      } else if (c == '\t') {
        ret_strBuilder.append("\\t");
      } else if (c == '\r' || c == '\n') {
        // line breaks are added by ServerScriptStrBuildWriter.println
      } else if (c < 0x20 || c > 0x7e) {
        ret_strBuilder.append(String.format("\\u%04x", (int) c));
      } else {
        ret_strBuilder.append(c);
      }
    }
    return ret_strBuilder.toString();
  }

  /**
   * Escapes a text for a JS string literal that itself sits in a Java string literal: printable
   * ASCII other than the quotes and backslash is kept, every other char becomes \\uXXXX (the
   * backslash doubled, so javac leaves the escape to the JS engine).
   */
  protected static String encodeToJsUnicodeEscapeSequenceForJsString(String str) {
    StringBuilder ret_strBuilder = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c < 0x20 || c > 0x7e || c == '"' || c == '\'' || c == '\\') {
        ret_strBuilder.append(String.format("\\\\u%04x", (int) c));
      } else {
        ret_strBuilder.append(c);
      }
    }
    return ret_strBuilder.toString();
  }
}
