package com.nornevik.maplecat.nsp;

import java.io.PrintWriter;

/**
 * Writes the Java source of a generated page. printlnRaw writes a plain Java line; println writes
 * one script line as one Java line that continues the string expression assigned to the script
 * variable, so the n-th script line is the n-th Java line after the start marker.
 *
 * A chain of literals joined with + is one compile-time constant, which javac limits to 65535
 * bytes. Once max_literal_chars are written into one chain, the next piece starts a new
 * statement ("; server_script += ...") on the same Java line, so no line is added.
 */
public class ServerScriptStrBuildWriter {

  private PrintWriter out = null;
  private String script_var_name = null;
  private int max_literal_chars = 0;
  /**
   * Chars of Java literal text written into the current constant chain.
   */
  private int literal_chars = 0;

  public ServerScriptStrBuildWriter(PrintWriter out, String script_var_name, int max_literal_chars) {
    this.out = out;
    this.script_var_name = script_var_name;
    this.max_literal_chars = max_literal_chars;
  }

  public void printlnRaw(String str) {
    out.println(str);
  }

  public void printlnRaw() {
    out.println();
  }

  /**
   * Writes one script line (js_code already escaped for a Java string literal) followed by "\n",
   * as one Java line ending with debug_info.
   *
   * @param indent Java indentation, outside the literal
   * @param js_code the script line, escaped for a Java literal
   * @param debug_info the trailing Java comment, e.g. " // ln=[3], char=[1], file=[/a.nsp]"
   */
  public void println(String indent, String js_code, String debug_info) {
    StringBuilder lineBuilder = new StringBuilder(indent);
    String literal_str = js_code + "\\n";
    int start_index = 0;
    while (start_index < literal_str.length()) {
      if (literal_chars >= max_literal_chars) {
        lineBuilder.append("; " + script_var_name + " += \"\" ");
        literal_chars = 0;
      }
      int end_index = findSplitIndex(literal_str, start_index, max_literal_chars - literal_chars);
      lineBuilder.append("+ \"").append(literal_str, start_index, end_index).append("\" ");
      literal_chars += (end_index - start_index);
      start_index = end_index;
    }
    // The last piece carries no trailing space before the debug comment.
    lineBuilder.setLength(lineBuilder.length() - 1);
    lineBuilder.append(debug_info);
    out.println(lineBuilder.toString());
  }

  /**
   * The end of the piece of str from start_index holding at most max_chars chars, never cutting
   * an escape sequence (\x or \\uXXXX); at least one escape or char is always taken.
   */
  private static int findSplitIndex(String str, int start_index, int max_chars) {
    int index = start_index;
    while (index < str.length()) {
      int token_length = 1;
      if (str.charAt(index) == '\\' && index + 1 < str.length()) {
        token_length = (str.charAt(index + 1) == 'u') ? 6 : 2;
      }
      if (index > start_index && (index + token_length - start_index) > max_chars) {
        break;
      }
      index += token_length;
    }
    return Math.min(index, str.length());
  }
}
