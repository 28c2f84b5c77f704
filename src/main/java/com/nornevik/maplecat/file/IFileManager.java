package com.nornevik.maplecat.file;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.nihonsoft.util.StrAttrContext;

/**
 * Platform-specific handling of paths: File and URI objects from raw paths, the mapping of
 * request paths onto the disk, and the javac command line.
 */
public interface IFileManager {
  public File createFileObj(String file_path);
  public File createFileObj(File parentPath, String child_path);
  public File createFileObjWithUri(URI fileUri);
  public File createFileObjWithRawPathUsingUri(String file_path);
  public String normalizePath(String file_path);
  public URI createUriObj(String uri_str) throws URISyntaxException;
  public URI createUriObjWithRawPath(String uri_str) throws URISyntaxException;
  public StrAttrContext findActualPath(String app_root, String file_uri);
  public StrAttrContext findJsletActualPath(String app_root, String file_uri);
  public String getJavacCompilationCmd(String compiler_path, String[] compilation_classpath_arr, String compilation_src_path);
}
