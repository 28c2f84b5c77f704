/*
 * Runs RhinoNspCompiler.main on a single page and checks the generated Java for the script text
 * and the print call.
 */
package com.nornevik.maplecat.nsp.rhino;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RhinoNspCompilerTest {

  @TempDir
  Path tempDir;

  @Test
  void mainWritesThePageScriptUnderOutDir() throws Exception {
    Path pagePath = tempDir.resolve("page.nsp");
    Files.writeString(pagePath, "<p><% var greeting = 'hi'; %><%= greeting %></p>");
    // The arguments are the page path and an output directory.
    RhinoNspCompiler.main(new String[] { pagePath.toString(), tempDir.resolve("out").toString() });
    // The source lands under host_example/form/say_hello_nsp.java whatever the page file is named;
    // the script keeps its newline as the escape \n, and the print expression is wrapped in
    // parentheses.
    String java_src = Files.readString(tempDir.resolve("out/host_example/form/say_hello_nsp.java"));
    assertTrue(java_src.contains(" var greeting = 'hi'; \\n"), java_src);
    assertTrue(java_src.contains("resOut.print(( greeting ));"), java_src);
  }
}
