/*
 * Picks the platform file manager once, when the class loads, and forwards each IFileManager call
 * to it through the shared instance me. Only getAppHomePathStr is worked out here, from system
 * properties.
 */
package com.nornevik.maplecat.file;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.nihonsoft.util.StrAttrContext;

/**
 * Holds the file manager of this platform as FileManager.me (WindowsFileManager on Windows,
 * UnixFileManager elsewhere) and passes every call on to it; it also knows the APP_HOME path.
 */
public class FileManager implements IFileManager {

  /**
   * Built eagerly. Because the constructor is private, this is the only instance.
   */
  public static final FileManager me = new FileManager();

  private IFileManager platformFileManager = null;

  private FileManager() {
    // The name is lower-cased first, so "Windows 11" matches. A missing os.name gives "", which
    // selects UnixFileManager.
    if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
      platformFileManager = new WindowsFileManager();
    }
    else {
      platformFileManager = new UnixFileManager();
    }
  }

  /**
   * The absolute APP_HOME path with '/' separators: the system property app.home, otherwise the
   * working directory.
   */
  public String getAppHomePathStr() {
    String app_home = System.getProperty("app.home");
    if (app_home == null) {
      // The working directory is used only when app.home is unset; an empty app.home is still
      // used.
      app_home = System.getProperty("user.dir");
    }
    // A relative app.home is resolved against the working directory without resolving "..". On
    // Windows, "C:\app" gives "C:/app".
    return new File(app_home).getAbsolutePath().replace(File.separatorChar, '/');
  }

  /**
   * From here on each method only forwards, so results and exceptions are those of the platform
   * manager.
   */
  public File createFileObj(String file_path) {
    return platformFileManager.createFileObj(file_path);
  }
  public File createFileObj(File parentPath, String child_path) {
    return platformFileManager.createFileObj(parentPath, child_path);
  }
  public File createFileObjWithUri(URI fileUri) {
    return platformFileManager.createFileObjWithUri(fileUri);
  }
  public File createFileObjWithRawPathUsingUri(String file_path) {
    return platformFileManager.createFileObjWithRawPathUsingUri(file_path);
  }
  public String normalizePath(String file_path) {
    return platformFileManager.normalizePath(file_path);
  }
  public URI createUriObj(String uri_str) throws URISyntaxException {
    return platformFileManager.createUriObj(uri_str);
  }
  public URI createUriObjWithRawPath(String uri_str) throws URISyntaxException {
    return platformFileManager.createUriObjWithRawPath(uri_str);
  }
  public StrAttrContext findActualPath(String app_root, String file_uri) {
    return platformFileManager.findActualPath(app_root, file_uri);
  }
  public StrAttrContext findJsletActualPath(String app_root, String file_uri) {
    return platformFileManager.findJsletActualPath(app_root, file_uri);
  }
  public String getJavacCompilationCmd(String compiler_path, String[] compilation_classpath_arr, String compilation_src_path) {
    return platformFileManager.getJavacCompilationCmd(compiler_path, compilation_classpath_arr, compilation_src_path);
  }
}
