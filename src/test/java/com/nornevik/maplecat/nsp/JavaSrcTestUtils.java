package com.nornevik.maplecat.nsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * Test helper: compiles Java sources with the running class path.
 */
public class JavaSrcTestUtils {

  /**
   * Compiles the file; returns the compiler output, or null when it compiled.
   */
  public static String compile(File srcFile, Path outDir) {
    ByteArrayOutputStream errStream = new ByteArrayOutputStream();
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, errStream, "-nowarn", "-proc:none",
        "-encoding", System.getProperty("file.encoding"),
        "-cp", System.getProperty("java.class.path"), "-d", outDir.toString(), srcFile.getPath());
    return (rc == 0) ? null : errStream.toString();
  }

  /**
   * Compiles "static String s = "" + lines ;" (lines being the Java lines a
   * ServerScriptStrBuildWriter wrote between the script markers) and returns the value of s.
   */
  public static String evalScriptLines(String lines, Path dir) throws Exception {
    Path srcFile = dir.resolve("ScriptHolder.java");
    Files.writeString(srcFile, "public class ScriptHolder {\n public static String s;\n"
        + " static {\n s = \"\"\n" + lines + "\n ;\n }\n}\n");
    String err = compile(srcFile.toFile(), dir);
    if (err != null) {
      throw new AssertionError(err);
    }
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() })) {
      return (String) loader.loadClass("ScriptHolder").getField("s").get(null);
    }
  }
}
