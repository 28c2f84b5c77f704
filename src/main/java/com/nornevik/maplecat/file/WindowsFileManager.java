/*
 * Maps slash-separated request URIs onto files under an application root and builds File and URI
 * objects, with every path string passed through normalizePath (spaces become "%20", backslashes
 * become "/"). findActualPath starts at the root and walks the URI one segment at a time. It stops
 * at the first segment that is missing or that resolves outside the root, and the segments left
 * over become path_info. findJsletActualPath does the same walk but also tracks a "jslet"
 * directory, a prefix directory, package directories and a "<segment>.js" file. Both return their
 * findings as string attributes in a StrAttrContext. getJavacCompilationCmd undoes the "%20"
 * encoding to build a quoted compiler command.
 */
package com.nornevik.maplecat.file;

import com.nornevik.weppli.WebletRtException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.util.StringTokenizer;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrAttrContext;

public class WindowsFileManager implements IFileManager {
  
  public File createFileObj(String file_path) {
    return new File(normalizePath(file_path));
  }
  public File createFileObj(File parentPath, String child_path) {
    return new File(parentPath, normalizePath(child_path));
  }
  public File createFileObjWithUri(URI fileUri) {
    return new File(fileUri);
  }
  public File createFileObjWithRawPathUsingUri(String file_path) {
    try {
      return new File(createUriObjWithRawPath(file_path));
    } catch (URISyntaxException use) {
      throw new WebletRtException(use);
    }
  }

  /**
   * Replaces each space with "%20", then each backslash with "/"; for example, "C:\my dir\a" gives
   * "C:/my%20dir/a". An existing "%20" passes through unchanged.
   */
  public String normalizePath(String file_path) {
    return GenUtils.replaceStr(GenUtils.replaceStr(file_path, " ", "%20"), "\\", "/");
  }
  public URI createUriObj(String uri_str) throws URISyntaxException {
    return new URI(normalizePath(uri_str));
  }
  public URI createUriObjWithRawPath(String uri_str) throws URISyntaxException {
    return new URI(new StringBuilder("file:///").append(normalizePath(uri_str)).toString());
  }
  
  /**
   * Returns the deepest existing file reached by the URI, whether it is a directory, its canonical
   * ("actual") and as-built ("virtual") paths, and the unmatched tail as path_info.
   */
  public StrAttrContext findActualPath(String app_root, String file_uri) {
    
    // Either argument null means no lookup at all, and the caller gets null rather than a context.
    if ((app_root == null) || (file_uri == null)) {
      return null;
    }
    
    // The root case touches no disk and reports a directory without checking; actual_obj_name is
    // not set here.
    if (file_uri.equals("") || file_uri.equals("/")) {
      StrAttrContext ret_context = new StrAttrContext();
      ret_context.setAttr("fg_is_virtual_path", "false");
      ret_context.setAttr("virtual_path", app_root);
      ret_context.setAttr("actual_path", app_root);
      ret_context.setAttr("path_info", "");
      ret_context.setAttr("fg_path_really_exists", "true");
      ret_context.setAttr("fg_is_directory", "true");
      return ret_context;
    }
    
    StrAttrContext ret_context = new StrAttrContext();
    // StringTokenizer drops empty segments, so "a//b/" yields the same tokens as "a/b"; only
    // file_uri.endsWith("/") later remembers the trailing slash.
    StringTokenizer pathTokenizer = new StringTokenizer(file_uri, "/");
    
    // path_exists is never changed, so the walk ends only by the break or by running out of
    // tokens.
    boolean path_exists = true;
    File actual_pathFile = createFileObjWithRawPathUsingUri(app_root);
    File root_pathFile = actual_pathFile;
    String path_info = "";
    File last_existing_path = null;
    
    while (path_exists && pathTokenizer.hasMoreTokens()) {
      String path_token = pathTokenizer.nextToken();
      File temp_path = new File(actual_pathFile, path_token);
      // isWithinRoot rejects segments such as ".." that would climb above the root; that segment
      // then starts path_info, just as a missing one does.
      if (!isWithinRoot(root_pathFile, temp_path) || !temp_path.exists()) {
        path_info = path_token;
        break;
      }
      else {
        last_existing_path = temp_path;
        actual_pathFile = temp_path;
      }
    }
    
    // Example: the root holds only a "docs" directory and file_uri is "/docs/x/y/". The walk stops
    // at "x", path_info collects "x/y" and ends as "/x/y/", and actual_pathFile stays at
    // root/docs.
    if (!path_info.equals("")) {
      while (pathTokenizer.hasMoreTokens()) {
        path_info = new StringBuilder(path_info).append("/").append(pathTokenizer.nextToken()).toString();
      }
      if (file_uri.endsWith("/")) {
        path_info = new StringBuilder("/").append(path_info).append("/").toString();
      }
      else {
        path_info = new StringBuilder("/").append(path_info).toString();
      }
    }
    
    try {
      // The canonical path resolves the file as the disk sees it, while getPath keeps the path as
      // it was built; on a case-insensitive disk, "/Docs" matching "docs" makes the two differ and
      // sets fg_is_virtual_path.
      String temp_actual_path = normalizePath(actual_pathFile.getCanonicalPath());
      String temp_actual_obj_name = actual_pathFile.getName();
      String temp_is_dir = "false";
      String temp_virtual_path = normalizePath(actual_pathFile.getPath());
      String temp_is_virtual_path = "false";
      
      ret_context.setAttr("path_info", path_info);
      // A null last_existing_path means the very first segment failed, so actual_pathFile is still
      // the root.
      if (last_existing_path != null) {
        ret_context.setAttr("fg_path_really_exists", "true");
        // A slash is appended to both strings so that the later equality test compares directories
        // alike.
        if (last_existing_path.isDirectory()) {
          if (!temp_actual_path.endsWith("/")) {
            temp_actual_path = new StringBuilder(temp_actual_path).append("/").toString();
          }
          if (!temp_virtual_path.endsWith("/")) {
            temp_virtual_path = new StringBuilder(temp_virtual_path).append("/").toString();
          }
          temp_is_dir = "true";
        }
        if (!temp_actual_path.equals(temp_virtual_path)) {
          temp_is_virtual_path = "true";
        }
      }
      else {
        ret_context.setAttr("fg_path_really_exists", "false");
        // In this branch only the slashes are adjusted; fg_is_directory keeps "false".
        if (actual_pathFile.isDirectory()) {
          if (!temp_actual_path.endsWith("/")) {
            temp_actual_path = new StringBuilder(temp_actual_path).append("/").toString();
          }
          if (!temp_virtual_path.endsWith("/")) {
            temp_virtual_path = new StringBuilder(temp_virtual_path).append("/").toString();
          }
        }
        if (!temp_actual_path.equals(temp_virtual_path)) {
          temp_is_virtual_path = "true";
        }
      }
      
      ret_context.setAttr("fg_is_virtual_path", temp_is_virtual_path);
      ret_context.setAttr("virtual_path", temp_virtual_path);
      ret_context.setAttr("fg_is_directory", temp_is_dir);
      ret_context.setAttr("actual_path", temp_actual_path);
      ret_context.setAttr("actual_obj_name", temp_actual_obj_name);
      return ret_context;
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    
  }

  /**
   * Walks like findActualPath, but the first existing segment named "jslet" starts stage 1; the
   * next existing segment becomes jslet_prefix, and later directories are added to jslet_package
   * until "<segment>.js" exists inside the current directory. Example: with
   * root/jslet/app/util/run.js present, "/jslet/app/util/run/extra" gives prefix "app", package
   * "/util/", name "run" and path_info "/extra".
   */
  public StrAttrContext findJsletActualPath(String app_root, String file_uri) {
    
    if ((app_root == null) || (file_uri == null)) {
      return null;
    }
    
    if (file_uri.equals("") || file_uri.equals("/")) {
      StrAttrContext ret_context = new StrAttrContext();
      ret_context.setAttr("fg_is_virtual_path", "false");
      ret_context.setAttr("virtual_path", app_root);
      ret_context.setAttr("actual_path", app_root);
      ret_context.setAttr("path_info", "");
      ret_context.setAttr("fg_path_really_exists", "true");
      ret_context.setAttr("fg_is_directory", "true");
      return ret_context;
    }
    
    StrAttrContext ret_context = new StrAttrContext();
    StringTokenizer pathTokenizer = new StringTokenizer(file_uri, "/");
    
    boolean path_exists = true;
    File actual_pathFile = createFileObjWithRawPathUsingUri(app_root);
    File root_pathFile = actual_pathFile;
    
    String jslet_prefix = "";
    String jslet_package = "";
    String jslet_name = "";
    final int stage_collect_jslet_prefix = 1;
    final int stage_collect_jslet_package = 2;
    boolean fg_found_jslet = false;
    int curr_stage = 0;  //0 = Before collection jslet_prefix, 1 = Collect Jslet Prefix Stage, 2 = Collect Jslet Package Stage
    
    String path_info = "";
    File last_existing_path = null;
    
    while (path_exists && pathTokenizer.hasMoreTokens()) {
      String path_token = pathTokenizer.nextToken();
      File temp_path = new File(actual_pathFile, path_token);
      if (!isWithinRoot(root_pathFile, temp_path) || !temp_path.exists()) {
        // A missing segment is also tried as "<segment>.js" in the current directory at any stage,
        // so a script can be found before "jslet" is seen, leaving prefix and package empty.
        File temp_jslet_path = new File(actual_pathFile, new StringBuilder(path_token).append(".js").toString());
        if (isWithinRoot(root_pathFile, temp_jslet_path) && temp_jslet_path.exists() && (!temp_jslet_path.isDirectory())) {
          last_existing_path = temp_jslet_path;
          jslet_name = path_token;
          fg_found_jslet = true;
        }
        break;
      }
      else {
        last_existing_path = temp_path;
        actual_pathFile = temp_path;
        
        if ((curr_stage == 0) && path_token.equals("jslet")) {
          curr_stage = stage_collect_jslet_prefix;
          continue;  //while (path_exists && pathTokenizer.hasMoreTokens())
        }
        
        if (curr_stage == stage_collect_jslet_prefix) {
          jslet_prefix = path_token;
          curr_stage = stage_collect_jslet_package;
          continue;  //while (path_exists && pathTokenizer.hasMoreTokens())
        }
        
        if (curr_stage == stage_collect_jslet_package) {
          // actual_pathFile already points at this segment's directory, so the test is for
          // "<segment>/<segment>.js"; actual_pathFile itself stays on the directory, never the .js
          // file.
          File temp_jslet_path = new File(actual_pathFile, new StringBuilder(path_token).append(".js").toString());
          if (isWithinRoot(root_pathFile, temp_jslet_path) && temp_jslet_path.exists() && (!temp_jslet_path.isDirectory())) {
            last_existing_path = temp_jslet_path;
            jslet_name = path_token;
            fg_found_jslet = true;
            break;  //while (path_exists && pathTokenizer.hasMoreTokens())
          }
          jslet_package = new StringBuilder(jslet_package).append("/").append(path_token).toString();
          continue;  //while (path_exists && pathTokenizer.hasMoreTokens())
        }
      }
    }
    
    // Gives the package a trailing slash, for example "/util" becomes "/util/"; an empty package
    // stays empty.
    if (!jslet_package.equals("")) {
      jslet_package = new StringBuilder(jslet_package).append("/").toString();
    }
    
    // The token that stopped the walk was already consumed, so path_info holds only the later
    // segments; with none left it becomes "/", or "//" when file_uri ends with "/".
    while (pathTokenizer.hasMoreTokens()) {
      path_info = new StringBuilder(path_info).append(path_info.equals("") ? "" : "/").append(pathTokenizer.nextToken()).toString();
    }
    
    if (file_uri.endsWith("/")) {
      path_info = new StringBuilder("/").append(path_info).append("/").toString();
    }
    else {
      path_info = new StringBuilder("/").append(path_info).toString();
    }
    
    try {
      String temp_actual_path = normalizePath(actual_pathFile.getCanonicalPath());
      String temp_actual_obj_name = actual_pathFile.getName();
      String temp_is_dir = "false";
      String temp_virtual_path = normalizePath(actual_pathFile.getPath());
      String temp_is_virtual_path = "false";
      
      ret_context.setAttr("path_info", path_info);
      
      File jslet_path = null;
      // Here fg_path_really_exists is "true" only when a script was found, and the jslet_*
      // attributes are set only then; fg_is_directory stays "false" throughout this method.
      if (last_existing_path != null) {
        if (fg_found_jslet) {
          ret_context.setAttr("fg_path_really_exists", "true");
          ret_context.setAttr("fg_found_jslet", "true");
          ret_context.setAttr("jslet_prefix", jslet_prefix);
          ret_context.setAttr("jslet_package", jslet_package);
          ret_context.setAttr("jslet_name", jslet_name);
        }
        else {
          ret_context.setAttr("fg_path_really_exists", "false");
        }
        if (!temp_actual_path.equals(temp_virtual_path)) {
          temp_is_virtual_path = "true";
        }
      }
      else {
        ret_context.setAttr("fg_path_really_exists", "false");
        if (actual_pathFile.isDirectory()) {
          if (!temp_actual_path.endsWith("/")) {
            temp_actual_path = new StringBuilder(temp_actual_path).append("/").toString();
          }
          if (!temp_virtual_path.endsWith("/")) {
            temp_virtual_path = new StringBuilder(temp_virtual_path).append("/").toString();
          }
        }
        if (!temp_actual_path.equals(temp_virtual_path)) {
          temp_is_virtual_path = "true";
        }
      }
      
      ret_context.setAttr("fg_is_virtual_path", temp_is_virtual_path);
      ret_context.setAttr("virtual_path", temp_virtual_path);
      ret_context.setAttr("fg_is_directory", temp_is_dir);
      ret_context.setAttr("actual_path", temp_actual_path);
      ret_context.setAttr("actual_obj_name", temp_actual_obj_name);
      return ret_context;
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    
  }
  
  /**
   * Example: compiler "C:/jdk/bin/javac.exe", classpath {"a.jar", "b%20c.jar"} and source "x.java"
   * give "C:/jdk/bin/javac.exe" -classpath "a.jar;b c.jar" "x.java", with each path in double
   * quotes. A null or empty array omits -classpath.
   */
  public String getJavacCompilationCmd(String compiler_path, String[] compilation_classpath_arr, String compilation_src_path) {
    String compilation_classpath = null;
    String compilation_cmd = new StringBuilder("\"").append(makeWinPath(compiler_path)).append("\"").toString();
    if ((compilation_classpath_arr != null) && (compilation_classpath_arr.length != 0)) {
      compilation_classpath = makeWinPath(compilation_classpath_arr[0]);
      for (int i = 1; i < compilation_classpath_arr.length; i++) {
        compilation_classpath = new StringBuilder(String.valueOf(compilation_classpath)).append(";").append(makeWinPath(compilation_classpath_arr[i])).toString();
      }
      compilation_cmd = new StringBuilder(compilation_cmd).append(" -classpath \"").append(compilation_classpath).append("\"").toString();
    }
    compilation_cmd = new StringBuilder(compilation_cmd).append(" \"").append(makeWinPath(compilation_src_path)).append("\"").toString();
    return compilation_cmd;
  }
  
  /**
   * Reverses only the space encoding; forward slashes are left as they are.
   */
  private String makeWinPath(String file_path) {
    return GenUtils.replaceStr(file_path, "%20", " ");
  }
  
  /**
   * Path.startsWith compares whole name elements, so the root "C:/app" does not contain
   * "C:/apple". normalize removes "." and "..", so "root/.." fails. A path that cannot be
   * converted to a Path counts as outside the root.
   */
  private boolean isWithinRoot(File rootFile, File pathFile) {
    try {
      return pathFile.toPath().toAbsolutePath().normalize().startsWith(rootFile.toPath().toAbsolutePath().normalize());
    } catch (InvalidPathException ipe) {
      return false;
    }
  }
  
}
