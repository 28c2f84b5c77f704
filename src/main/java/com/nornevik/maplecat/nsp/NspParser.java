/*
 * Parses a page into a node tree by scanning its text once with curr_pos and choosing, at each
 * position, between a "<%" construct, a closing "</prefix:name" tag, an opening "<prefix:name"
 * tag, or one more character of client text. Pending client text runs from text_start_pos to the
 * next construct and is flushed as a node before that construct is read. The file name, text,
 * position, line table and open tag stack live in fields, so parseFileInto saves and restores them
 * around an included file, while parsing_file_list holds the chain of files being parsed to reject
 * recursive includes. Lines and columns come from a binary search over the line start offsets of
 * the current file.
 */
package com.nornevik.maplecat.nsp;

import com.nornevik.maplecat.nsp.node.ClientTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ImportSrcDirectiveNodeParser;
import com.nornevik.maplecat.nsp.node.IncludeSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeParser;
import com.nornevik.maplecat.nsp.node.PrintExpressionNodeImpl;
import com.nornevik.maplecat.nsp.node.PrintExpressionTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerCommentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFunctionFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFunctionTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerTagNodeImpl;
import com.nornevik.weppli.WebletRtException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import jp.nihonsoft.util.xml.ADomNode;
import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Reads an nsp page and builds its node tree:
 *
 * <pre>
 *   plain text                       ClientTextNodeImpl
 *   &lt;% code %&gt;                      ServerScriptFragmentNodeImpl &gt; ServerScriptTextNodeImpl
 *   &lt;%= expr %&gt;                     PrintExpressionNodeImpl &gt; PrintExpressionTextNodeImpl
 *   &lt;%! functions %&gt;                ServerScriptFunctionFragmentNodeImpl &gt; ServerScriptFunctionTextNodeImpl
 *   &lt;%-- comment --%&gt;               ServerCommentNodeImpl
 *   &lt;%@ page a="v" %&gt;               PageDirectiveNodeImpl (PageDirectiveNodeParser)
 *   &lt;%@ import jslib_src="/x.js" %&gt; ImportSrcDirectiveNodeImpl (ImportSrcDirectiveNodeParser)
 *   &lt;%@ include src="x.nsp" %&gt;      IncludeSrcDirectiveNodeImpl, the nodes of the included file as children
 *   &lt;p:name a="v"&gt;...&lt;/p:name&gt;      ServerTagNodeImpl, the body nodes as children (also &lt;p:name/&gt;)
 * </pre>
 *
 * The page is decoded with the src_charset of a page directive on its first line, else with the
 * platform charset. Every node gets its source file, line and column (both 1-based); a syntax
 * error throws SrcParseRtException with the file, line and column of the offending spot.
 * An include src starting with '/' is resolved against the context directory, any other against
 * the directory of the including file.
 */
public class NspParser {

  /**
   * Each flag is set while its construct is read and cleared afterwards; an exception skips the
   * clearing, so printState then shows which construct was being read.
   */
  boolean fg_read_client_text = false;
  boolean fg_read_server_script = false;
  boolean fg_read_print_expression = false;
  boolean fg_read_server_script_function = false;
  boolean fg_read_server_comment = false;
  boolean fg_read_directive = false;
  boolean fg_read_server_tag = false;
  boolean fg_read_server_tag_end = false;

  /**
   * Base directory for include src values starting with '/'.
   */
  String context_dir_real_path = null;
  String curr_file_name = "";
  String curr_text = null;
  /**
   * Index in curr_text of the next character to examine.
   */
  int curr_pos = 0;
  /**
   * Offsets at which the lines of curr_text start.
   */
  int[] line_start_arr = null;
  /**
   * Server tags opened and not yet closed, innermost last.
   */
  ArrayList<ServerTagNodeImpl> open_tag_list = new ArrayList<ServerTagNodeImpl>();
  /**
   * Normalized absolute paths of the files being parsed, the including ones first.
   */
  ArrayList<String> parsing_file_list = new ArrayList<String>();

  public NspParser() {
  }

  /**
   * The list is cleared first because a parse that threw earlier never removed its entries, which
   * would otherwise make this parse report a recursive include.
   */
  public NspRootNodeImpl parseSrcFile(String context_dir_real_path, File nspFile) {
    this.context_dir_real_path = context_dir_real_path;
    parsing_file_list.clear();
    NspRootNodeImpl nspRootNodeImpl = new NspRootNodeImpl();
    nspRootNodeImpl.setNodeSrc(nspFile.getPath());
    nspRootNodeImpl.setNodeSrcLine(1);
    nspRootNodeImpl.setNodeSrcCol(1);
    parseFileInto(nspFile, nspRootNodeImpl);
    return nspRootNodeImpl;
  }

  /**
   * Parses a file and appends its nodes to parentNode. The state of an including file is kept
   * while an included one is parsed.
   */
  private void parseFileInto(File nspFile, ADomNode parentNode) {
    // An include calls this from inside parseText of the including file, so that file's text,
    // position, line table and open tags are saved here and restored at the end; restored curr_pos
    // still points at the include directive, and readDirective then moves past it.
    String saved_file_name = curr_file_name;
    String saved_text = curr_text;
    int saved_pos = curr_pos;
    int[] saved_line_start_arr = line_start_arr;
    ArrayList<ServerTagNodeImpl> saved_open_tag_list = open_tag_list;

    curr_file_name = nspFile.getPath();
    curr_text = readSrc(nspFile);
    curr_pos = 0;
    // A new stack per file means a tag opened in an included file cannot be closed in the
    // including one; an unclosed tag is reported when its own file ends.
    open_tag_list = new ArrayList<ServerTagNodeImpl>();
    // Entry 0 is 0 and the entries ascend, as the binary search in getLineIndex needs; for
    // "ab\ncd\n" the table is [0, 3, 6]. Only '\n' starts a line, so a '\r' stays at the end of
    // the previous line.
    ArrayList<Integer> lineStartList = new ArrayList<Integer>();
    lineStartList.add(0);
    for (int i = 0; i < curr_text.length(); i++) {
      if (curr_text.charAt(i) == '\n') {
        lineStartList.add(i + 1);
      }
    }
    line_start_arr = new int[lineStartList.size()];
    for (int i = 0; i < line_start_arr.length; i++) {
      line_start_arr[i] = lineStartList.get(i);
    }

    // Normalizing removes "." and ".." segments, so "a/../x.nsp" and "x.nsp" in the same directory
    // give the same entry for the recursion check.
    parsing_file_list.add(nspFile.getAbsoluteFile().toPath().normalize().toString());
    parseText(nspFile, parentNode);
    // Skipped when parseText throws, which is why parseSrcFile clears the list.
    parsing_file_list.remove(parsing_file_list.size() - 1);

    curr_file_name = saved_file_name;
    curr_text = saved_text;
    curr_pos = saved_pos;
    line_start_arr = saved_line_start_arr;
    open_tag_list = saved_open_tag_list;
  }

  /**
   * Reads the bytes of the file and decodes them with the src_charset of a page directive on the
   * first line, or the platform charset.
   */
  private String readSrc(File nspFile) {
    byte[] src_bytes = null;
    try (FileInputStream fileInputStream = new FileInputStream(nspFile)) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] read_buff = new byte[8192];
      int read_count;
      while ((read_count = fileInputStream.read(read_buff)) != -1) {
        byteArrayOutputStream.write(read_buff, 0, read_count);
      }
      src_bytes = byteArrayOutputStream.toByteArray();
    } catch (IOException ioe) {
      throw new WebletRtException(ioe);
    }

    // The directive itself is ASCII, so ISO-8859-1 reads it whatever the page charset is.
    String src_charset = null;
    // Each byte becomes exactly one char, so the indexes found below match byte offsets, and the
    // column passed to the parser matches the fully decoded line because only blanks may precede
    // the directive.
    String first_line = new String(src_bytes, StandardCharsets.ISO_8859_1);
    int lf_index = first_line.indexOf('\n');
    if (lf_index != -1) {
      first_line = first_line.substring(0, lf_index);
    }
    // The directive must open the first line after optional whitespace, end on that line and be
    // named page; "  <%@ page src_charset=\"UTF-8\" %>" qualifies, while "x<%@ page ... %>" or a
    // directive split over two lines leaves the platform charset.
    int directive_start_index = first_line.indexOf("<%@");
    int directive_end_index = first_line.indexOf("%>");
    if (directive_start_index != -1 && directive_end_index > directive_start_index
        && first_line.substring(0, directive_start_index).trim().length() == 0
        && "page".equals(readName(first_line, skipBlanks(first_line, directive_start_index + 3)))) {
      PageDirectiveNodeParser pageDirectiveNodeParser = new PageDirectiveNodeParser();
      src_charset = pageDirectiveNodeParser.parse(
          new StringBuffer(first_line.substring(directive_start_index, directive_end_index + 2)),
          nspFile.getPath(), 1, directive_start_index + 1).getAttribute("src_charset");
    }

    if (src_charset == null) {
      // The String constructor without a charset uses the platform default.
      return new String(src_bytes);
    }
    try {
      // An unknown charset name raises UnsupportedEncodingException, rethrown as
      // WebletRtException.
      return new String(src_bytes, src_charset);
    } catch (UnsupportedEncodingException uee) {
      throw new WebletRtException(uee);
    }
  }

  private void parseText(File nspFile, ADomNode rootNode) {
    int text_start_pos = 0;
    fg_read_client_text = true;
    while (curr_pos < curr_text.length()) {
      // Recomputed on each pass because reading a server tag or its end changes the stack; nodes
      // go into the innermost open tag, or the file's root node.
      ADomNode parentNode =
          open_tag_list.isEmpty() ? rootNode : open_tag_list.get(open_tag_list.size() - 1);
      // The plain "<%" script case is tested last, since every other opener also starts with "<%";
      // "<%--x--%>" would otherwise be read as script.
      if (curr_text.startsWith("<%", curr_pos)) {
        appendClientText(parentNode, text_start_pos, curr_pos);
        fg_read_client_text = false;
        if (curr_text.startsWith("<%--", curr_pos)) {
          fg_read_server_comment = true;
          // The comment text itself is dropped; only its position is kept in the node.
          int end_pos = findEnd("--%>", curr_pos + 4, "Unclosed server comment; expecting \"--%>\".");
          parentNode.appendChild(setSrcPos(new ServerCommentNodeImpl(), curr_pos));
          curr_pos = end_pos + 4;
          fg_read_server_comment = false;
        } else if (curr_text.startsWith("<%@", curr_pos)) {
          fg_read_directive = true;
          readDirective(nspFile, parentNode);
          fg_read_directive = false;
        } else if (curr_text.startsWith("<%=", curr_pos)) {
          fg_read_print_expression = true;
          ElementNodeImpl fragmentNode = new PrintExpressionNodeImpl();
          // The first "%>" ends the expression, even inside a string literal, so an expression
          // cannot contain "%>"; the text is kept untrimmed, so "<%= a %>" gives " a ".
          int end_pos = findEnd("%>", curr_pos + 3, "Unclosed print expression; expecting \"%>\".");
          parentNode.appendChild(setSrcPos(fragmentNode, curr_pos));
          fragmentNode.appendChild(setSrcPos(
              new PrintExpressionTextNodeImpl(curr_text.substring(curr_pos + 3, end_pos)), curr_pos + 3));
          curr_pos = end_pos + 2;
          fg_read_print_expression = false;
        } else if (curr_text.startsWith("<%!", curr_pos)) {
          fg_read_server_script_function = true;
          ElementNodeImpl fragmentNode = new ServerScriptFunctionFragmentNodeImpl();
          int end_pos = findEnd("%>", curr_pos + 3, "Unclosed server script function; expecting \"%>\".");
          parentNode.appendChild(setSrcPos(fragmentNode, curr_pos));
          fragmentNode.appendChild(setSrcPos(
              new ServerScriptFunctionTextNodeImpl(curr_text.substring(curr_pos + 3, end_pos)), curr_pos + 3));
          curr_pos = end_pos + 2;
          fg_read_server_script_function = false;
        } else {
          fg_read_server_script = true;
          ElementNodeImpl fragmentNode = new ServerScriptFragmentNodeImpl();
          // The search starts after "<%", so in "<%>" the '%' of the opener cannot close it and
          // the script counts as unclosed.
          int end_pos = findEnd("%>", curr_pos + 2, "Unclosed server script; expecting \"%>\".");
          parentNode.appendChild(setSrcPos(fragmentNode, curr_pos));
          fragmentNode.appendChild(setSrcPos(
              new ServerScriptTextNodeImpl(curr_text.substring(curr_pos + 2, end_pos)), curr_pos + 2));
          curr_pos = end_pos + 2;
          fg_read_server_script = false;
        }
        text_start_pos = curr_pos;
        fg_read_client_text = true;
      } else if (curr_text.startsWith("</", curr_pos) && readTagName(curr_pos + 2) != null) {
        appendClientText(parentNode, text_start_pos, curr_pos);
        fg_read_client_text = false;
        fg_read_server_tag_end = true;
        readServerTagEnd();
        fg_read_server_tag_end = false;
        text_start_pos = curr_pos;
        fg_read_client_text = true;
      } else if (curr_text.charAt(curr_pos) == '<' && readTagName(curr_pos + 1) != null) {
        appendClientText(parentNode, text_start_pos, curr_pos);
        fg_read_client_text = false;
        fg_read_server_tag = true;
        readServerTag(parentNode);
        fg_read_server_tag = false;
        text_start_pos = curr_pos;
        fg_read_client_text = true;
      } else {
        // An ordinary character only advances the position; it joins the pending client text.
        curr_pos++;
      }
    }
    // Text after the last construct is flushed into the innermost open tag, before unclosed tags
    // are reported.
    ADomNode parentNode =
        open_tag_list.isEmpty() ? rootNode : open_tag_list.get(open_tag_list.size() - 1);
    appendClientText(parentNode, text_start_pos, curr_pos);
    fg_read_client_text = false;

    if (!open_tag_list.isEmpty()) {
      // Only the innermost unclosed tag is reported, at its own line and column.
      ServerTagNodeImpl unclosedTagNode = open_tag_list.get(open_tag_list.size() - 1);
      throwSrcParseRtException(unclosedTagNode.getNodeSrcLine(), unclosedTagNode.getNodeSrcCol(),
          "Unclosed server tag <" + unclosedTagNode.getNodeName() + ">.");
    }
  }

  private void appendClientText(ADomNode parentNode, int start_pos, int end_pos) {
    // An empty range adds nothing, so back-to-back constructs produce no empty text nodes.
    if (end_pos > start_pos) {
      parentNode.appendChild(setSrcPos(
          new ClientTextNodeImpl(curr_text.substring(start_pos, end_pos)), start_pos));
    }
  }

  /**
   * Reads &lt;%@ name ... %&gt; at curr_pos. The page and import directives go to their
   * parsers with the whole directive text, and the line and column of '&lt;' (the parsers'
   * reader gives the first char read the column it starts with).
   */
  private void readDirective(File nspFile, ADomNode parentNode) {
    int start_pos = curr_pos;
    // The name may follow "<%@" after blanks, as in "<%@   page ... %>".
    int end_pos = findEnd("%>", curr_pos + 3, "Unclosed directive; expecting \"%>\".");
    StringBuffer directive_strBuffer = new StringBuffer(curr_text.substring(start_pos, end_pos + 2));
    int name_pos = skipBlanks(curr_text, start_pos + 3);
    String directive_name = readName(curr_text, name_pos);
    int line_number = getLineNumber(start_pos);
    int col_number = getColNumber(start_pos);

    if ("page".equals(directive_name)) {
      PageDirectiveNodeParser pageDirectiveNodeParser = new PageDirectiveNodeParser();
      parentNode.appendChild(setSrcPos(pageDirectiveNodeParser.parse(
          directive_strBuffer, curr_file_name, line_number, col_number), start_pos));
    } else if ("import".equals(directive_name)) {
      ImportSrcDirectiveNodeParser importSrcDirectiveNodeParser = new ImportSrcDirectiveNodeParser();
      parentNode.appendChild(setSrcPos(importSrcDirectiveNodeParser.parse(
          directive_strBuffer, curr_file_name, line_number, col_number), start_pos));
    } else if ("include".equals(directive_name)) {
      IncludeSrcDirectiveNodeImpl includeNode = new IncludeSrcDirectiveNodeImpl();
      setSrcPos(includeNode, start_pos);
      // Attributes are read from just after the name up to the "%>" found above.
      readAttrs(includeNode, name_pos + directive_name.length(), end_pos);
      String include_src = includeNode.getAttribute("src");
      if (include_src == null) {
        // This call always throws, so a null src never reaches the path code below.
        throwSrcParseRtException(line_number, col_number, "Include directive without src.");
      }
      // With context directory "/srv/ctx", "/inc/h.nsp" gives "/srv/ctx/inc/h.nsp"; from
      // "/srv/ctx/a/p.nsp", "h.nsp" gives "/srv/ctx/a/h.nsp".
      File includeFile = include_src.startsWith("/")
          ? new File(context_dir_real_path, include_src)
          : new File(nspFile.getAbsoluteFile().getParentFile(), include_src);
      if (!includeFile.isFile()) {
        throwSrcParseRtException(line_number, col_number, "Included file not found: " + include_src);
      }
      // Only files in the current include chain are rejected; the same file included twice side by
      // side is allowed because its entry is removed once it is parsed.
      if (parsing_file_list.contains(includeFile.getAbsoluteFile().toPath().normalize().toString())) {
        throwSrcParseRtException(line_number, col_number, "Recursive include of file: " + include_src);
      }
      // Appended before parsing so the included file's nodes become its children.
      parentNode.appendChild(includeNode);
      parseFileInto(includeFile, includeNode);
    } else {
      // Reported at the name rather than at "<%@"; an empty name, as in "<%@ %>", also lands here.
      throwSrcParseRtException(getLineNumber(name_pos), getColNumber(name_pos),
          "Unknown directive \"" + directive_name + "\"; expecting page, import or include.");
    }
    // Resumes after "%>" using end_pos found before any include was parsed.
    curr_pos = end_pos + 2;
  }

  /**
   * Reads &lt;prefix:name attrs&gt; or &lt;prefix:name attrs/&gt; at curr_pos; an opened tag
   * becomes the parent of the nodes up to its closing tag.
   */
  private void readServerTag(ADomNode parentNode) {
    int start_pos = curr_pos;
    String tag_name = readTagName(curr_pos + 1);
    // The caller has already matched prefix:name here, so the colon is present and both parts are
    // non-empty.
    int colon_index = tag_name.indexOf(':');
    ServerTagNodeImpl serverTagNode =
        new ServerTagNodeImpl(tag_name.substring(0, colon_index), tag_name.substring(colon_index + 1));
    setSrcPos(serverTagNode, start_pos);
    int attr_pos = curr_pos + 1 + tag_name.length();
    // The name must be followed by a blank, '>' or '/'; in "<p:a-b>" the '-' is reported. At the
    // end of the text the check passes and readAttrs reports the unclosed tag.
    if (attr_pos < curr_text.length() && !isBlank(curr_text.charAt(attr_pos))
        && curr_text.charAt(attr_pos) != '>' && curr_text.charAt(attr_pos) != '/') {
      throwSrcParseRtExceptionAt(attr_pos, "Character not allowed in tag name.");
    }
    int end_pos = readAttrs(serverTagNode, attr_pos, -1);
    parentNode.appendChild(serverTagNode);
    // "/>" makes an empty tag that is not pushed; otherwise the tag is pushed and later nodes go
    // inside it.
    if (curr_text.charAt(end_pos) == '/') {
      curr_pos = end_pos + 2;
    } else {
      open_tag_list.add(serverTagNode);
      curr_pos = end_pos + 1;
    }
  }

  /**
   * Reads &lt;/prefix:name&gt; at curr_pos, which must close the innermost open tag.
   */
  private void readServerTagEnd() {
    int start_pos = curr_pos;
    String tag_name = readTagName(curr_pos + 2);
    // Blanks may precede '>', as in "</p:x  >".
    int gt_pos = skipBlanks(curr_text, curr_pos + 2 + tag_name.length());
    if (gt_pos >= curr_text.length() || curr_text.charAt(gt_pos) != '>') {
      throwSrcParseRtExceptionAt(gt_pos, "Expecting \">\" to end </" + tag_name + ">.");
    }
    if (open_tag_list.isEmpty()) {
      throwSrcParseRtExceptionAt(start_pos, "Closing tag </" + tag_name + "> without opening tag.");
    }
    ServerTagNodeImpl openTagNode = open_tag_list.get(open_tag_list.size() - 1);
    // Only the innermost tag may be closed; in "<p:a><p:b></p:a>" the error names p:b as the
    // expected tag.
    if (!openTagNode.getNodeName().equals(tag_name)) {
      throwSrcParseRtExceptionAt(start_pos, "Expecting </" + openTagNode.getNodeName()
          + "> (opened at line " + openTagNode.getNodeSrcLine() + "), found </" + tag_name + ">.");
    }
    open_tag_list.remove(open_tag_list.size() - 1);
    curr_pos = gt_pos + 1;
  }

  /**
   * Reads name="value" (or 'value') pairs from pos into the node, up to the directive end at
   * end_pos, or, for a tag (end_pos -1), up to "&gt;" or "/&gt;".
   *
   * @return the position of the end: end_pos, or that of '&gt;' or of '/' in "/&gt;"
   */
  private int readAttrs(ElementNodeImpl node, int pos, int end_pos) {
    while (true) {
      pos = skipBlanks(curr_text, pos);
      // For a directive the end position is checked before the text length, so reaching "%>" ends
      // the attributes.
      if (end_pos != -1 && pos >= end_pos) {
        return end_pos;
      }
      // Only a tag can reach the end of the text here; the error is placed at the tag itself.
      if (pos >= curr_text.length()) {
        throwSrcParseRtException(node.getNodeSrcLine(), node.getNodeSrcCol(),
            "Unclosed tag <" + node.getNodeName() + ">; expecting \">\".");
      }
      char c = curr_text.charAt(pos);
      if (end_pos == -1 && c == '>') {
        return pos;
      }
      if (end_pos == -1 && c == '/') {
        if (curr_text.startsWith("/>", pos)) {
          return pos;
        }
        throwSrcParseRtExceptionAt(pos, "Expecting \"/>\".");
      }
      String attr_name = readName(curr_text, pos);
      if (attr_name.length() == 0) {
        throwSrcParseRtExceptionAt(pos, "Expecting an attribute name.");
      }
      // Blanks are allowed on both sides of '='.
      pos = skipBlanks(curr_text, pos + attr_name.length());
      if (pos >= curr_text.length() || curr_text.charAt(pos) != '=') {
        throwSrcParseRtExceptionAt(pos, "Expecting \"=\" after attribute " + attr_name + ".");
      }
      pos = skipBlanks(curr_text, pos + 1);
      char quote = (pos < curr_text.length()) ? curr_text.charAt(pos) : ' ';
      if (quote != '"' && quote != '\'') {
        throwSrcParseRtExceptionAt(pos, "Expecting a quoted value for attribute " + attr_name + ".");
      }
      // Values have no escapes: the first matching quote ends them, so a='x"y' gives x"y, and a
      // '>' inside a quoted value does not end the tag. For a directive, a closing quote at or
      // after "%>" is rejected.
      int value_end_pos = curr_text.indexOf(quote, pos + 1);
      if (value_end_pos == -1 || (end_pos != -1 && value_end_pos >= end_pos)) {
        throwSrcParseRtExceptionAt(pos, "Unclosed value of attribute " + attr_name + ".");
      }
      node.setAttribute(attr_name, curr_text.substring(pos + 1, value_end_pos));
      pos = value_end_pos + 1;
    }
  }

  /**
   * The "prefix:name" starting at pos, or null when the text there is not one.
   */
  private String readTagName(int pos) {
    String prefix = readName(curr_text, pos);
    // "p:if" and "p1:x" match; "p:", ":x" and "p :x" give null, and a name cannot start with a
    // digit.
    if (prefix.length() == 0 || !curr_text.startsWith(":", pos + prefix.length())) {
      return null;
    }
    String local_name = readName(curr_text, pos + prefix.length() + 1);
    if (local_name.length() == 0) {
      return null;
    }
    return prefix + ":" + local_name;
  }

  /**
   * The name [A-Za-z_][A-Za-z0-9_]* starting at pos, or "".
   */
  private static String readName(String str, int pos) {
    int end_pos = pos;
    while (end_pos < str.length()) {
      char c = str.charAt(end_pos);
      boolean fg_letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
      // A digit is accepted only after the first character, so "1a" gives "" and "a1b2=" gives
      // "a1b2".
      if (!(fg_letter || (end_pos > pos && c >= '0' && c <= '9'))) {
        break;
      }
      end_pos++;
    }
    return str.substring(pos, end_pos);
  }

  private static int skipBlanks(String str, int pos) {
    while (pos < str.length() && isBlank(str.charAt(pos))) {
      pos++;
    }
    return pos;
  }

  private static boolean isBlank(char c) {
    // Only these four count; a form feed, for example, is not a blank.
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
  }

  /**
   * The position of end_marker from pos; a missing one is an error at the opener (curr_pos).
   */
  private int findEnd(String end_marker, int pos, String reason) {
    // The search starts after the opener so its own characters cannot close it; a missing marker
    // is reported at the opener.
    int end_pos = curr_text.indexOf(end_marker, pos);
    if (end_pos == -1) {
      throwSrcParseRtExceptionAt(curr_pos, reason);
    }
    return end_pos;
  }

  private ADomNode setSrcPos(ADomNode node, int pos) {
    node.setNodeSrc(curr_file_name);
    node.setNodeSrcLine(getLineNumber(pos));
    node.setNodeSrcCol(getColNumber(pos));
    return node;
  }

  private int getLineIndex(int pos) {
    int index = Arrays.binarySearch(line_start_arr, pos);
    return (index >= 0) ? index : (-index - 2);
  }

  private int getLineNumber(int pos) {
    return getLineIndex(pos) + 1;
  }

  private int getColNumber(int pos) {
    return pos - line_start_arr[getLineIndex(pos)] + 1;
  }

  private void throwSrcParseRtExceptionAt(int pos, String reason) {
    throwSrcParseRtException(getLineNumber(pos), getColNumber(pos), reason);
  }

  private void throwSrcParseRtException(int line_number, int col_number, String reason) {
    // The exception carries a full message with the location, a short one with only the reason,
    // and the file, line and column as separate values.
    String exception_msg = "Nsp parse exception at line " + line_number + " char_col(" + col_number
        + ") in " + curr_file_name + ". Reason: " + reason;
    String simple_msg = "Nsp parse exception. Reason: " + reason;
    throw new SrcParseRtException(exception_msg, simple_msg, curr_file_name, line_number, col_number);
  }

  /**
   * Prints the automaton flags and the position reached, to show where parsing stopped.
   */
  public void printState(PrintStream outStream) {
    // After an exception the fields still hold the file where it happened, since parseFileInto's
    // restore was skipped; curr_text is null only before the first parse.
    outStream.println("fg_read_client_text=" + fg_read_client_text);
    outStream.println("fg_read_server_script=" + fg_read_server_script);
    outStream.println("fg_read_print_expression=" + fg_read_print_expression);
    outStream.println("fg_read_server_script_function=" + fg_read_server_script_function);
    outStream.println("fg_read_server_comment=" + fg_read_server_comment);
    outStream.println("fg_read_directive=" + fg_read_directive);
    outStream.println("fg_read_server_tag=" + fg_read_server_tag);
    outStream.println("fg_read_server_tag_end=" + fg_read_server_tag_end);
    outStream.println("curr_file_name=" + curr_file_name);
    if (curr_text != null) {
      // curr_pos is capped at the text length so the line lookup stays within the text.
      outStream.println("curr_line=" + getLineNumber(Math.min(curr_pos, curr_text.length())));
      outStream.println("curr_col=" + getColNumber(Math.min(curr_pos, curr_text.length())));
    }
    outStream.println("open_tag_count=" + open_tag_list.size());
  }
}
