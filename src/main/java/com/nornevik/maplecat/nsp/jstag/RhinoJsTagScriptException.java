/*
 * Wraps a script error raised while running a JavaScript tag, keeping the original exception, the
 * tag's prefix, package and name, and a script line number. The full tag name follows the same
 * format as JsTagUtils.getJsTagFullName. When the caller passes -1 as the line, the constructor
 * tries to recover it from the error message.
 */
package com.nornevik.maplecat.nsp.jstag;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

import jp.nihonsoft.util.GenUtils;

public class RhinoJsTagScriptException extends AEcmaScriptException {

  protected Exception rhinoException = null;

  /**
   * -1 means the line is unknown.
   */
  private int line_number = -1;

  private String tag_prefix = null;
  private String tag_package = null;
  private String tag_name = null;
  private String tag_full_name = null;

  public RhinoJsTagScriptException(Exception re, String tag_prefix, String tag_package, String tag_name, int re_line_number) {
    super(re.getMessage() + " RhinoEcmaScriptException");
    rhinoException = re;

    this.line_number = re_line_number;

    this.tag_prefix = tag_prefix;
    this.tag_package = tag_package;
    this.tag_name = tag_name;

    this.tag_full_name = tag_prefix + ":" + tag_name;
    if (GenUtils.isSpecified(tag_package)) {
      this.tag_full_name += " tag_package=\"" + tag_package + "\"";
    }

    if (re_line_number == -1) {
      // get line number from re message
      String err_msg = re.getMessage();
      int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
      if (line_number_start_marker != -1) {
        int line_number_start_index = line_number_start_marker + 18;
        String line_number_str = err_msg.substring(line_number_start_index, err_msg.indexOf(")", line_number_start_index));
        try {
          this.line_number = Integer.parseInt(line_number_str);
        } catch (NumberFormatException nfe) {
          this.line_number = -1;
        }
      }
    }
  } // RhinoJsTagScriptException()

  public String getFullTagName() {
    return tag_full_name;
  }

  public String getTag_prefix() {
    return tag_prefix;
  }

  public String getTag_package() {
    return tag_package;
  }

  public String getTag_name() {
    return tag_name;
  }

  @Override
  public int getLineNumber() {
    return line_number;
  }

  @Override
  public Throwable getOriginatingException() {
    return rhinoException;
  }

  @Override
  public String getSimpleMessage() {
    return rhinoException.getMessage();
  }
}
