/*
 * Generates Java source from a parsed NSP page with RhinoNspGenerator and checks that result two
 * ways. The first test compiles the output of a page that uses every construct, including quotes,
 * backslashes, unicode escapes and trailing line comments, with the running class path. The second
 * test pulls out the lines between the server-script markers, evaluates them as a Java string, and
 * runs that script in Rhino. The JavaScript error line is then mapped back to a Java line whose
 * debug comment must name the page line.
 */
package com.nornevik.maplecat.nsp.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nornevik.maplecat.nsp.JavaSrcTestUtils;
import com.nornevik.maplecat.nsp.NspParser;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;
import com.nornevik.maplecat.nsp.rhino.RhinoNspGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Scriptable;

class NodeSrcGeneratorTest {

  @TempDir
  Path tempDir;

  /**
   * Writes the page and a fixed inc.nsp, parses the page from the temporary directory, and
   * generates class page_nsp into work/ under package pkg; returns the path the generator is
   * expected to have written.
   */
  private File generate(String page_text) throws Exception {
    Path pagePath = tempDir.resolve("page.nsp");
    Files.write(pagePath, page_text.getBytes(StandardCharsets.UTF_8));
    Files.writeString(tempDir.resolve("inc.nsp"), "<i><%= 2 %></i>");
    NspRootNodeImpl root = new NspParser().parseSrcFile(tempDir.toString(), pagePath.toFile());
    new RhinoNspGenerator(false).generateSrc(root, "page_nsp", tempDir + "/", "work", "/", "pkg");
    return tempDir.resolve("work/page_nsp.java").toFile();
  }

  @Test
  void pageWithEveryConstructGivesJavaThatCompiles() throws Exception {
    File javaFile = generate("<%@ page src_charset=\"UTF-8\" content_type=\"text/html\" %>\n"
        + "<%@ import jslib_src=\"/lib/a.js\" %>\n"
        + "<p title=\"q\\\"\">日本 \\u0041</p><%-- c --%>\n"
        + "<%! function f(s) { return s + \"%\\\\\"; } %>\n"
        + "<% var x = '\\u00e9 \"' // note\n %><%= f(x) // tail\n%>\n"
        + "<nsp:SayHello person_name=\"A&quot;\" pipe_out=\"v\"><jstag:t tag_package=\"p\" a=\"${x}\"/></nsp:SayHello>\n"
        + "<%@ include src=\"inc.nsp\" %>");
    // compile returns null only when javac exits with 0; otherwise the assertion message is the
    // compiler's error output.
    assertNull(JavaSrcTestUtils.compile(javaFile, tempDir.resolve("classes")));
  }

  @Test
  void scriptLineMapsToItsJavaLineAndSourcePosition() throws Exception {
    File javaFile = generate("<html>\n<% var a = 1;\n"
        + "   missingFunction(a); %>\n</html>");
    // Both markers are found by line suffix; the script lines are the ones strictly between them.
    List<String> java_lines = Files.readAllLines(javaFile.toPath());
    int start_index = -1;
    int end_index = -1;
    for (int i = 0; i < java_lines.size(); i++) {
      if (java_lines.get(i).endsWith("// SERVER_SCRIPT_START_MARKER")) {
        start_index = i;
      } else if (java_lines.get(i).endsWith("// SERVER_SCRIPT_END_MARKER")) {
        end_index = i;
      }
    }
    // Compiling the lines into a string constant gives the JavaScript exactly as the generator
    // encoded it, escapes included.
    String server_script = JavaSrcTestUtils.evalScriptLines(
        String.join("\n", java_lines.subList(start_index + 1, end_index)), tempDir);

    int script_line = 0;
    Context jsContext = Context.enter();
    try {
      Scriptable jsScope = jsContext.initStandardObjects();
      // A resOut whose print does nothing lets the generated print calls for client text, such as
      // "<html>\n", run without error until missingFunction is called.
      jsContext.evaluateString(jsScope, "var resOut = { print: function(s) {} };", "prelude", 1, null);
      jsContext.evaluateString(jsScope, server_script, "server_script", 1, null);
    } catch (EcmaError ee) {
      // Rhino numbers lines from 1 as given in evaluateString; if no EcmaError is thrown,
      // script_line stays 0 and the marker line has no debug info, so the test fails.
      script_line = ee.lineNumber();
    } finally {
      Context.exit();
    }
    // Script line n sits at Java line start_index + n because each script line is written as
    // exactly one Java line after the start marker.
    String java_line = java_lines.get(start_index + script_line);
    String debug_info = java_line.substring(java_line.lastIndexOf(" // ln=["));
    assertEquals(" // ln=[3], char=[1], file=[" + tempDir.resolve("page.nsp") + "]", debug_info);
  }
}
