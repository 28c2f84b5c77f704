package com.nornevik.maplecat.file;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.nihonsoft.util.GenUtils;

/**
 * Maps request paths onto a Unix (Linux) directory tree. The walk over the tree is the one of
 * WindowsFileManager; only the separators, the URIs and the command line differ. A backslash is
 * an ordinary file name character here, and spaces become %20 only where a path forms a URI.
 */
public class UnixFileManager extends WindowsFileManager {

  /**
   * No %20 here: the name is used as it is on the disk.
   */
  @Override
  public File createFileObj(String file_path) {
    return new File(file_path);
  }
  @Override
  public File createFileObj(File parentPath, String child_path) {
    return new File(parentPath, child_path);
  }

  /**
   * Spaces become %20, e.g. "/opt/my app/a.txt" -> "/opt/my%20app/a.txt". An existing "%20" is
   * left as it is.
   */
  @Override
  public String normalizePath(String file_path) {
    return GenUtils.replaceStr(file_path, " ", "%20");
  }

  /**
   * "/opt/x" gives "file:///opt/x". A relative path is taken from the working directory, as the
   * shell would.
   */
  @Override
  public URI createUriObjWithRawPath(String uri_str) throws URISyntaxException {
    String abs_path = uri_str;
    if (!abs_path.startsWith("/")) {
      String cwd_path = System.getProperty("user.dir");
      abs_path = new StringBuilder(cwd_path).append(cwd_path.endsWith("/") ? "" : "/").append(abs_path).toString();
    }
    return new URI(new StringBuilder("file://").append(normalizePath(abs_path)).toString());
  }

  /**
   * Builds a command line for Runtime.exec(String), which splits it on blanks into the list
   * {compiler, "-classpath", cp, src}: so no quotes (they would reach javac literally), and the
   * classpath parts are joined with ':'. Example: "/jdk/bin/javac", {"a.jar","b.jar"},
   * "X.java" give "/jdk/bin/javac -classpath a.jar:b.jar X.java". A null or empty classpath
   * array omits -classpath.
   */
  @Override
  public String getJavacCompilationCmd(String compiler_path, String[] compilation_classpath_arr, String compilation_src_path) {
    StringBuilder compilation_cmd = new StringBuilder(compiler_path);
    if ((compilation_classpath_arr != null) && (compilation_classpath_arr.length != 0)) {
      compilation_cmd.append(" -classpath ").append(compilation_classpath_arr[0]);
      for (int i = 1; i < compilation_classpath_arr.length; i++) {
        compilation_cmd.append(File.pathSeparator).append(compilation_classpath_arr[i]);
      }
    }
    compilation_cmd.append(" ").append(compilation_src_path);
    return compilation_cmd.toString();
  }
}
