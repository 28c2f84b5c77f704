/*
 * Parses NSP pages written into a JUnit temporary directory with NspParser and checks the node
 * tree it returns. Checks cover the node class, source line and source column of each construct,
 * directive and tag attributes, and include expansion. Other cases decode the page with the
 * charset named in its first directive, and check the line and column carried by
 * SrcParseRtException for malformed input. Lines and columns are 1-based, and columns count
 * characters rather than bytes.
 */
package com.nornevik.maplecat.nsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.nsp.node.ClientTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ImportSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.IncludeSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.PrintExpressionNodeImpl;
import com.nornevik.maplecat.nsp.node.PrintExpressionTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerCommentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFunctionFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerTagNodeImpl;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.nihonsoft.util.xml.ADomNode;
import jp.nihonsoft.util.xml.TextNodeImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NspParserTest {

  @TempDir
  Path tempDir;

  /**
   * Encodes the text with the named charset so that a test can write bytes the parser must decode
   * with a page directive instead of UTF-8.
   */
  private File write(String name, String text, String charset) throws Exception {
    Path path = tempDir.resolve(name);
    Files.write(path, text.getBytes(Charset.forName(charset)));
    return path.toFile();
  }

  /**
   * The temporary directory is passed as the base directory, so include src="inc.nsp" resolves to
   * the inc.nsp written beside page.nsp.
   */
  private NspRootNodeImpl parse(String text) throws Exception {
    return new NspParser().parseSrcFile(tempDir.toString(), write("page.nsp", text, "UTF-8"));
  }

  /**
   * Compares the exact runtime class, so a subclass of the expected node type fails; the messages
   * name the node to show which position is wrong.
   */
  private static void assertNode(ADomNode node, Class<?> type, int line, int col) {
    assertEquals(type, node.getClass());
    assertEquals(line, node.getNodeSrcLine(), "line of " + node.getNodeName());
    assertEquals(col, node.getNodeSrcCol(), "col of " + node.getNodeName());
  }

  @Test
  void parsesEveryConstructWithPositions() throws Exception {
    // Written before parsing because the include directive on the last page line pulls this file
    // into the tree at parse time.
    write("inc.nsp", "<b>inc</b>", "UTF-8");
    NspRootNodeImpl root = parse(
        "<%@ page src_charset=\"UTF-8\" %><%@ import jslib_src=\"/a.js\" %>\n"
        + "<p>é<%-- note --%><%! function f() {} %>\n"
        + "  <% var x = 1;\n x++; %><%= x %>\n"
        + "<nsp:a href=\"${x}\" pipe_out='v'><jstag:t/></nsp:a><%@ include src=\"inc.nsp\" %>");

    // nodes[5] (the newline and indent before "<% var") and nodes[8] (the newline after the print
    // expression) are client text and are not checked.
    ADomNode[] nodes = root.getChildNodesArr();
    assertNode(nodes[0], PageDirectiveNodeImpl.class, 1, 1);
    assertEquals("UTF-8", ((PageDirectiveNodeImpl) nodes[0]).getAttribute("src_charset"));
    // The page directive spans columns 1 to 31, so the import directive opens at column 32 and
    // ends at 62.
    assertNode(nodes[1], ImportSrcDirectiveNodeImpl.class, 1, 32);
    assertEquals("/a.js", ((ImportSrcDirectiveNodeImpl) nodes[1]).getAttribute("jslib_src"));
    // Starts right after the import directive at 63 and begins with the newline, so the text keeps
    // the line break and the accented character.
    assertNode(nodes[2], ClientTextNodeImpl.class, 1, 63);
    assertEquals("\n<p>é", ((TextNodeImpl) nodes[2]).getText());
    // "<p>é" fills columns 1 to 4, so the comment opens at 5 even though é takes two bytes in
    // UTF-8; the 14-character comment ends at 18, and the function fragment opens at 19.
    assertNode(nodes[3], ServerCommentNodeImpl.class, 2, 5);
    assertNode(nodes[4], ServerScriptFunctionFragmentNodeImpl.class, 2, 19);
    assertNode(nodes[6], ServerScriptFragmentNodeImpl.class, 3, 3);
    ADomNode scriptText = nodes[6].getChildNodesArr()[0];
    // The script text starts two columns after the fragment's "<%" at 3, and keeps its newline and
    // surrounding spaces unchanged.
    assertNode(scriptText, ServerScriptTextNodeImpl.class, 3, 5);
    assertEquals(" var x = 1;\n x++; ", ((TextNodeImpl) scriptText).getText());
    assertNode(nodes[7], PrintExpressionNodeImpl.class, 4, 9);
    assertNode(nodes[7].getChildNodesArr()[0], PrintExpressionTextNodeImpl.class, 4, 12);

    ServerTagNodeImpl tag = (ServerTagNodeImpl) nodes[9];
    assertNode(tag, ServerTagNodeImpl.class, 5, 1);
    assertEquals("nsp", tag.getPrefix());
    assertEquals("a", tag.getLocalName());
    assertEquals("${x}", tag.getAttribute("href"));
    assertEquals("v", tag.getAttribute("pipe_out"));
    // The self-closing jstag:t becomes a child tag node with no children, and the prefix:name pair
    // is kept as its node name.
    ServerTagNodeImpl body = (ServerTagNodeImpl) tag.getChildNodesArr()[0];
    assertEquals("jstag:t", body.getNodeName());
    assertEquals(0, body.getChildNodesArr().length);

    ADomNode include = nodes[10];
    // The 32-character start tag, the 10-character jstag:t and the 8-character end tag end at
    // column 50, so the include opens at 51.
    assertNode(include, IncludeSrcDirectiveNodeImpl.class, 5, 51);
    ADomNode included = include.getChildNodesArr()[0];
    assertEquals("<b>inc</b>", ((TextNodeImpl) included).getText());
    // Nodes from an included file report that file as their source, which lets errors point into
    // it.
    assertTrue(included.getNodeSrc().endsWith("inc.nsp"));
    assertTrue(root.containsServerScriptOrVarExpressionInChild());
  }

  @Test
  void decodesWithSrcCharsetOfFirstLine() throws Exception {
    // The directive is ASCII and so reads the same in Shift_JIS; the parser finds src_charset
    // there and decodes the rest of the bytes with it.
    File file = write("sjis.nsp", "<%@ page src_charset=\"Shift_JIS\" %>日本", "Shift_JIS");
    NspRootNodeImpl root = new NspParser().parseSrcFile(tempDir.toString(), file);
    assertEquals("日本", ((TextNodeImpl) root.getChildNodesArr()[1]).getText());
  }

  @Test
  void unclosedScriptReportsLineAndColumnOfOpener() throws Exception {
    SrcParseRtException e = assertThrows(SrcParseRtException.class,
        () -> parse("<html>\n  <p><% var a = 1;\n</p>"));
    assertEquals(2, e.getSrc_line());
    assertEquals(6, e.getSrc_col());
    assertTrue(e.getSrc_name().endsWith("page.nsp"));
  }

  @Test
  void mismatchedClosingTagReportsItsPosition() throws Exception {
    SrcParseRtException e = assertThrows(SrcParseRtException.class,
        () -> parse("<nsp:a>\n x </nsp:b>"));
    assertEquals(2, e.getSrc_line());
    assertEquals(4, e.getSrc_col());
  }

  @Test
  void unclosedTagReportsItsOpener() throws Exception {
    SrcParseRtException e = assertThrows(SrcParseRtException.class,
        () -> parse("x\n <nsp:a>body"));
    assertEquals(2, e.getSrc_line());
    assertEquals(2, e.getSrc_col());
  }

  @Test
  void badAttributeReportsOffendingChar() throws Exception {
    SrcParseRtException e = assertThrows(SrcParseRtException.class,
        () -> parse("<nsp:a href=x>"));
    assertEquals(1, e.getSrc_line());
    assertEquals(13, e.getSrc_col());
  }
}
