package com.nornevik.maplecat.nsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerScriptStrBuildWriterTest {

  @TempDir
  Path tempDir;

  @Test
  void splitsLongLiteralsWithoutAddingLines() throws Exception {
    StringWriter stringWriter = new StringWriter();
    ServerScriptStrBuildWriter writer =
        new ServerScriptStrBuildWriter(new PrintWriter(stringWriter), "s", 8);
    writer.println("\t", "var a = \\\"x\\\\u0022y\\\";", " // ln=[1], char=[1], file=[f]");
    writer.println("\t", "print(\\\"\\u00e9\\\");", " // ln=[2], char=[3], file=[f]");

    String[] java_lines = stringWriter.toString().split("\n");
    assertEquals(2, java_lines.length);
    assertTrue(java_lines[0].contains("; s += \"\""));
    assertTrue(java_lines[1].endsWith(" // ln=[2], char=[3], file=[f]"));
    assertEquals("var a = \"x\\u0022y\";\nprint(\"\u00e9\");\n",
        JavaSrcTestUtils.evalScriptLines(stringWriter.toString(), tempDir));
  }
}
