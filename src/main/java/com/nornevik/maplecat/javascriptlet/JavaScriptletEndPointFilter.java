/*
 * Routes request URIs to server-side JavaScript scriptlets and runs them as the end point of a
 * filter chain. initConfig must run first, because it caches the weppli, host and motor contexts
 * that every later lookup reads. processRequestUri resolves a URI in two stages: first an explicit
 * jslet mapping through adjustRequestUri, then the /jslet/ prefix through mapReqUri and
 * findJsletActualPath. Both stages write the weblet path, name, directory and path_info back onto
 * the WebUri. service later recomputes the lookup key from the request, finds a mapped or default
 * jslet and runs it, answering 404 when nothing matches and a 500 error page for script failures.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.core.MotorContextCore;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;
import com.nornevik.maplecat.nsp.ecmascript.AJsException;
import com.nornevik.maplecat.nsp.rhino.JdkJsEcmaScriptException;
import com.nornevik.maplecat.nsp.rhino.RhinoEcmaScriptException;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.HaltRequestRtException;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletRtException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.script.ScriptException;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigRtException;

import org.mozilla.javascript.WrappedException;

public class JavaScriptletEndPointFilter implements IEndPointFilter {
  /**
   * Prefix that marks a request as a jslet by path; with its leading slash dropped, "jslet/" also
   * starts the context-relative weblet path that mapReqUri builds.
   */
  private String jslet_path = "/jslet/";
  private String jslet_map_pattern = "/jslet/*";


  /**
   * Set only by initConfig; the mapping lookups and the jslet root search dereference these
   * contexts, so no request method may run before it.
   */
  private WeppliContextCore weppliContextCore = null;
  private HostContextCore hostContextCore = null;
  private MotorContextCore motorContextCore = null;

  private FilePriorityCard baseFilePriorityCard = null;

  /**
   * Pulls the context chain from the filter config: the config's context must be a
   * WeppliContextCore or the cast fails, and the host and motor contexts are reached through it.
   */
  @Override
  public void initConfig(IFilterConfig iFilterConfig) {
    weppliContextCore =
      (WeppliContextCore) iFilterConfig.getContext();
      
    hostContextCore = weppliContextCore.getHostContextCore();
    motorContextCore = hostContextCore.getMotorContextCore();
      

    String priority_def = "0";

    baseFilePriorityCard = new FilePriorityCard("3", "0");
      

    String delegate_priority_str = "0";
    String usr_specified_priority_str = "0";
    String hierarchy_priority_str = "0";
    String sib_priority_str = "0";

    boolean fg_hanging_token_part_of_path_info = false;
  } // end init

  /*
   * Take the request URI as input and set the weblet path attributes
   * of any matching jslet
   */
  @Override
  public boolean processRequestUri(WebUri reqWebUri) {
    boolean fg_uri_matches_exists = false;

    // evaluate explicit jslet mappings first
    fg_uri_matches_exists = this.processRequestUriJsletMapper(reqWebUri);
    // fall back to the jslet path prefix
    if (!fg_uri_matches_exists) {
      fg_uri_matches_exists = this.processRequestUriJsletPath(reqWebUri);
    }

    // True when either stage claimed the URI; each stage also flags the WebUri as having an
    // execution target.
    return fg_uri_matches_exists;
  } /*end proc*/

  /**
   * Looks up a configured jslet mapping by the URI's map scan path; with no mapping it returns
   * false and leaves the WebUri untouched, and with a mapping adjustRequestUri either fills the
   * weblet fields or throws ConfigRtException.
   */
  public boolean processRequestUriJsletMapper(WebUri reqWebUri) {
    boolean fg_uri_matches_exists = false;  

    ILoadingMapInfo jsletLoadingMapInfo = 
      weppliContextCore.getMappedJsletInfo(reqWebUri.getMap_scan_path());    
    if (jsletLoadingMapInfo != null) {
      fg_uri_matches_exists = adjustRequestUri(reqWebUri, jsletLoadingMapInfo);
    }
      
    if (fg_uri_matches_exists) {
      reqWebUri.setFg_execution_target_exists(true);  
    }

    return fg_uri_matches_exists;
  } /*end proc*/

  public boolean processRequestUriJsletPath(WebUri reqWebUri) {
    boolean fg_uri_matches_exists = false;  


    String map_scan_path = reqWebUri.getMap_scan_path();
      
    // if current path lies under the default jslet path
    if (map_scan_path.startsWith(jslet_path)) {
      // Matching is a plain string prefix test, so "/jslet/a.js" matches while "/jslet" without
      // the trailing slash does not; the URI is claimed before mapReqUri runs, whether or not a
      // jslet file is then found.
      fg_uri_matches_exists = true;  

      mapReqUri(reqWebUri);
    } /*end if - jslet path*/

    if (fg_uri_matches_exists) {
      reqWebUri.setFg_execution_target_exists(true);  
    }

    return fg_uri_matches_exists;
  } /*end proc*/

  /**
   * Resolves the scan path through the jslet root search and copies the result attributes onto the
   * WebUri: directory flag, actual object name, real-existence flag and path_info, then the
   * context-relative path, directory, name and full path.
   */
  public void mapReqUri(WebUri webUri) {

    StrAttrContext ret_context = findJsletActualPath(webUri.getMap_scan_path());
    AppLogger.out.printlnDebug("fg_path_really_exists: " + ret_context.getAttr("fg_path_really_exists"));
    AppLogger.out.printlnDebug("fg_found_jslet: " + ret_context.getAttr("fg_found_jslet"));
    AppLogger.out.printlnDebug("jslet_prefix: " + ret_context.getAttr("jslet_prefix"));
    AppLogger.out.printlnDebug("jslet_package: " + ret_context.getAttr("jslet_package"));
    AppLogger.out.printlnDebug("jslet_name: " + ret_context.getAttr("jslet_name"));
      
    String actual_path = ret_context.getAttr("actual_path");
      
    boolean fg_is_directory = false;
    // Each flag attribute counts as true only when its text is exactly "true"; any other text
    // leaves it false.
    if (ret_context.getAttr("fg_is_directory").equals("true")) {
      fg_is_directory =  true;
    }
      
    String virtual_path = ret_context.getAttr("virtual_path");
      
    boolean fg_is_virtual_path = false;
    if (ret_context.getAttr("fg_is_virtual_path").equals("true")) {
      fg_is_virtual_path = true;
    }
      
    webUri.setFg_is_directory(fg_is_directory);
    webUri.setActual_obj_name(ret_context.getAttr("actual_obj_name"));
      
    if (ret_context.getAttr("fg_path_really_exists").equals("true")) {
      webUri.setFg_path_really_exists(true);
    }
    else {
      webUri.setFg_path_really_exists(false);
    }
    webUri.setPath_info(ret_context.getAttr("path_info"));
      
    AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): " + weppliContextCore.getUnresolvedRealDeployPath());
    AppLogger.out.printlnDebug("virtual_path: " + virtual_path);
    AppLogger.out.printlnDebug("actual_path: " + actual_path);
    AppLogger.out.printlnDebug("path_info: " + ret_context.getAttr("path_info"));
    AppLogger.out.printlnDebug("fg_path_really_exists: " + ret_context.getAttr("fg_path_really_exists"));
    AppLogger.out.printlnDebug("fg_is_virtual_path: " + fg_is_virtual_path);
      
    // The script lies under a jslet root, not under the deploy path, so the context-relative
    // weblet path is taken from the URI: the jslet's own path when found, else the scan path.
    String jslet_context_relative_path = "true".equals(ret_context.getAttr("fg_found_jslet"))
      ? jslet_path.substring(1) + JsletUtils.getJsletFullPath(ret_context.getAttr("jslet_prefix"), ret_context.getAttr("jslet_package"), ret_context.getAttr("jslet_name")).substring(1)
      : webUri.getMap_scan_path().substring(1);
    // For the fallback, scan path "/jslet/foo/bar.js" gives "jslet/foo/bar.js"; the found-jslet
    // form likewise joins "jslet/" with the jslet's full path minus its first character. The
    // virtual and real branches differ only in which path is length-tested, and both split the
    // same jslet_context_relative_path.
    if (fg_is_virtual_path) {

      // Skipped when the path is empty or exactly as long as the deploy path, which is the deploy
      // root itself.
      if (virtual_path.length() != weppliContextCore.getUnresolvedRealDeployPath().length() &&
          virtual_path.length() != 0) {
        String weblet_context_relative_path = jslet_context_relative_path;
        webUri.setWeblet_context_relative_path(weblet_context_relative_path);

        if (fg_is_directory)  {
          webUri.setWeblet_context_relative_dir(weblet_context_relative_path);
        }
        else {
          // Splits on the last slash and keeps that slash in the directory: "jslet/foo/bar.js"
          // gives name "bar.js" and directory "jslet/foo/", and a path with no slash becomes the
          // name with an empty directory.
          int last_index_of_slash = weblet_context_relative_path.lastIndexOf('/');

          if (last_index_of_slash != -1) {
            webUri.setWeblet_name(weblet_context_relative_path.substring(last_index_of_slash + 1));	
            webUri.setWeblet_context_relative_dir(weblet_context_relative_path.substring(0, last_index_of_slash + 1));	
          }
          else {
            webUri.setWeblet_name(weblet_context_relative_path);
            webUri.setWeblet_context_relative_dir("");		
          }
        }
      }
    }
    else {
      // Same split as the virtual branch, applied when the real actual path is neither empty nor
      // the deploy root.
      if (actual_path.length() != weppliContextCore.getUnresolvedRealDeployPath().length() &&
          actual_path.length() != 0) {
        String weblet_context_relative_path = jslet_context_relative_path;
        webUri.setWeblet_context_relative_path(weblet_context_relative_path);

        if (fg_is_directory)  {
          webUri.setWeblet_context_relative_dir(weblet_context_relative_path);
        }
        else {
          int last_index_of_slash = weblet_context_relative_path.lastIndexOf('/');

          if (last_index_of_slash != -1) {
            webUri.setWeblet_name(weblet_context_relative_path.substring(last_index_of_slash + 1));	
            webUri.setWeblet_context_relative_dir(weblet_context_relative_path.substring(0, last_index_of_slash + 1));	
          }
          else {
            webUri.setWeblet_name(weblet_context_relative_path);
            webUri.setWeblet_context_relative_dir("");		
          }
        }
      }
    }
      
      
    // Built from whatever relative path the WebUri holds, so when both length tests skipped the
    // assignment, the value set earlier is used.
    webUri.setWeblet_full_path(webUri.getWeppli_context_path() + webUri.getWeblet_context_relative_path());
    // Replaces the name derived by the split above with the search result's jslet_name attribute.
    webUri.setWeblet_name(ret_context.getAttr("jslet_name"));
      
    AppLogger.out.printlnDebug("********** Jslet Request Uri START ***********");          
    AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): " + weppliContextCore.getUnresolvedRealDeployPath());
    AppLogger.out.printlnDebug("actual_path: " + actual_path);
    AppLogger.out.printlnDebug("fg_path_really_exists: " + webUri.getFg_path_really_exists());
      
      
    AppLogger.out.printlnDebug("raw_uri: " + webUri.getRaw_uri());
    AppLogger.out.printlnDebug("normalized_uri: " + webUri.getNormalized_uri());
    AppLogger.out.printlnDebug("map_scan_path: " + webUri.getMap_scan_path());
    AppLogger.out.printlnDebug("weppli_context_path: " + webUri.getWeppli_context_path());
    AppLogger.out.printlnDebug("weblet_context_relative_path: " + webUri.getWeblet_context_relative_path());
    AppLogger.out.printlnDebug("path_info: " + webUri.getPath_info());
    AppLogger.out.printlnDebug("path_param: " + webUri.getPath_param_string());
    AppLogger.out.printlnDebug("query_String: " + webUri.getQuery_string());
    AppLogger.out.printlnDebug("weblet_full_path: " + webUri.getWeblet_full_path());
    AppLogger.out.printlnDebug("weblet_name: " + webUri.getWeblet_name());
    AppLogger.out.printlnDebug("weblet_context_relative_dir: " + webUri.getWeblet_context_relative_dir());
    AppLogger.out.printlnDebug("********* Jslet Request Uri END **********");
  } /*end proc*/
  
  
  /**
   * Splits the scan path into weblet_full_path and path_info using the mapping's pattern, then
   * derives the weblet name and directory. Every path that does not throw returns true.
   * ConfigRtException is thrown when the pattern's fixed part is not in the scan path.
   * WebletEndPointFilter fills a WebletMap request the same way.
   */
  public static boolean adjustRequestUri(WebUri reqWebUri, ILoadingMapInfo iLoadingMapInfo) {
    boolean fg_execution_target_exists = true;

      
    String map_pattern = iLoadingMapInfo.getMap_pattern();
      
    // the pattern takes the form <sub_path1>*<sub_path2>
    int last_asterisk_ptr = map_pattern.lastIndexOf('*');
      
    // Set when the whole scan path is to be the weblet path, with empty path_info.
    boolean fg_no_path_info = false;

    String weppli_context_path_str = "";
    String weblet_full_path_str = "";
    String weblet_context_relative_path_str = "";
    String weblet_name_str = "";
    String weblet_context_relative_dir_str = "";

    String path_info_str = "";
    String map_scan_path_str = "";

    // recalculate weblet_full_path and path_info from the map scan path
    map_scan_path_str = reqWebUri.getMap_scan_path();
    weppli_context_path_str = reqWebUri.getWeppli_context_path();    

    if (last_asterisk_ptr != -1) {
      // the path fragment in front of the last asterisk
      String map_pattern_hanging_path_str = null;
      int second_last_asterisk_ptr = 
        map_pattern.lastIndexOf('*', last_asterisk_ptr - 1);
      if (second_last_asterisk_ptr != -1) {
        map_pattern_hanging_path_str = map_pattern
          .substring(second_last_asterisk_ptr + 1, 
                     last_asterisk_ptr);    
      } 
      else {
        map_pattern_hanging_path_str =
          map_pattern.substring(0, 
                                last_asterisk_ptr);
      }

      // indexOf takes the first occurrence, so a hanging part that repeats in the scan path splits
      // at its first appearance.
      int map_scan_path_map_pattern_hanging_path_str_ptr = 
        map_scan_path_str.indexOf(map_pattern_hanging_path_str);
	
      // A scan path lacking the hanging part means the mapping and the URI disagree, and the
      // exception reports both strings.
      if (map_scan_path_map_pattern_hanging_path_str_ptr == -1) {
        throw new ConfigRtException("map_pattern_hanging_path_str(\"" +
                                    map_pattern_hanging_path_str + 
                                    "\") from map_pattern(\"" +
                                    map_pattern + 
                                    "\") not found in map_scan_path(\"" +
                                    map_scan_path_str + "\")");
      }

      int after_map_scan_path_map_pattern_hanging_path_str_ptr = 
        map_scan_path_map_pattern_hanging_path_str_ptr + 
        map_pattern_hanging_path_str.length();
      if (after_map_scan_path_map_pattern_hanging_path_str_ptr != 
          map_scan_path_str.length()) {
        // there is more content after the hanging path - it becomes path_info
        int trailing_slash_ptr = after_map_scan_path_map_pattern_hanging_path_str_ptr - 1;
        // This is -1 only when the hanging part is empty and found at 0, as with pattern "*"; then
        // the whole scan path becomes the weblet path.
        if (trailing_slash_ptr != -1) {
          weblet_full_path_str = map_scan_path_str.substring(0, trailing_slash_ptr);   
          path_info_str = map_scan_path_str.substring(trailing_slash_ptr + 1);   
        }
        else {
          fg_no_path_info = true;  
        }
      }
      else {
        // path ends with the hanging path
        fg_no_path_info = true;  
      }
	
    } /*end if*/
    // no asterisk - the whole path is the weblet path
    else {
      // Without an asterisk the pattern is an exact mapping, so the whole scan path is the weblet
      // path and path_info is empty.
      fg_no_path_info = true;  
    }
      
    if (fg_no_path_info) {
      weblet_full_path_str = map_scan_path_str;   
      path_info_str = "";
    }
      
    // the scan path is relative to the weppli context
    weblet_full_path_str = weppli_context_path_str + weblet_full_path_str.substring(1);
    reqWebUri.setWeblet_full_path(weblet_full_path_str);
    reqWebUri.setPath_info(path_info_str);
     
    weblet_context_relative_path_str = 
      weblet_full_path_str.substring(
                                     weppli_context_path_str.length());    
      
    // Name and directory come from the last slash, which stays in the directory; "app" has none,
    // so it becomes the name with an empty directory.
    int last_index_of_slash = weblet_context_relative_path_str.lastIndexOf('/');
    if (last_index_of_slash != -1) {   
      if (last_index_of_slash == weblet_context_relative_path_str.length() - 1) {
        last_index_of_slash = weblet_context_relative_path_str.lastIndexOf('/');
      }
	
      // +1 for skipping the '/'
      weblet_name_str = 
        weblet_context_relative_path_str.substring(last_index_of_slash + 1);    
      weblet_context_relative_dir_str = 
        weblet_context_relative_path_str.substring(0, last_index_of_slash + 1);    
      reqWebUri.setWeblet_name(weblet_name_str);
      reqWebUri.setWeblet_context_relative_dir(weblet_context_relative_dir_str);
    }
    else {
      reqWebUri.setWeblet_name(weblet_context_relative_path_str);
      reqWebUri.setWeblet_context_relative_dir("");
    }
    return fg_execution_target_exists; 
  } /*end proc*/

  /**
   * Tries four jslet roots in order and returns the FileManager result of the first that reports
   * fg_found_jslet, tagged with selected_scan_root_path; when none does, the last root's search
   * result is returned untagged.
   */
  public StrAttrContext findJsletActualPath(String file_uri) {
    StrAttrContext ret_context = null;
    boolean fg_found_jslet = false;

    // root paths searched for the jslet, in order
    String[] scan_root_path_arr = { motorContextCore.getUnresolvedRealBaseContextJsletPath(),
                                    motorContextCore.getUnresolvedRealDeployContextJsletPath(),
                                    hostContextCore.getUnresolvedRealBaseContextJsletPath(),
                                    weppliContextCore.getUnresolvedRealJsletPath(),

    };

    
    String selected_scan_root_path = null;
    boolean fg_path_really_exists = false;
    String jslet_prefix = null;
    String jslet_package = null;
    String jslet_name = null;
    
      
    // sequentially search each root_dir - the first one found wins
    for (int i = 0; i < scan_root_path_arr.length; i++) {
      // the file manager looks for the "jslet" directory under the root, so pass the parent
      String scan_root_path = scan_root_path_arr[i];
      // For "/opt/base/jslet/" the backward search for '/' starts two characters from the end,
      // finds index 9 and yields "/opt/base/"; the same root without its trailing slash gives the
      // same parent.
      ret_context =
        FileManager.me.findJsletActualPath(scan_root_path.substring(0, scan_root_path.lastIndexOf('/', scan_root_path.length() - 2) + 1), file_uri);
      if (!"true".equals(ret_context.getAttr("fg_found_jslet"))) {
        continue;  
      }
      else {
        selected_scan_root_path = scan_root_path_arr[i];
        // record which root matched
        ret_context.setAttr("selected_scan_root_path", selected_scan_root_path);
        // Breaking here keeps the earlier root's result, so a jslet in the motor base root shadows
        // one at the same path in the weppli root.
        fg_found_jslet = true;
        break;
      }
    }
    
    // These copies are only logged; callers read the same attributes from the returned context.
    if (fg_found_jslet) {
      fg_path_really_exists = "true".equals(ret_context.getAttr("fg_path_really_exists"));
      jslet_prefix = ret_context.getAttr("jslet_prefix");
      jslet_package = ret_context.getAttr("jslet_package");
      jslet_name = ret_context.getAttr("jslet_name");
      
      AppLogger.out.printlnDebug("fg_path_really_exists: " + fg_path_really_exists);
      AppLogger.out.printlnDebug("fg_found_jslet: " + fg_found_jslet);
      AppLogger.out.printlnDebug("jslet_prefix: " + jslet_prefix);
      AppLogger.out.printlnDebug("jslet_package: " + jslet_package);
      AppLogger.out.printlnDebug("jslet_name: " + jslet_name);
    }
      
    return ret_context;  
  } /*end proc*/

  
  
  
  //
  // service method
  //
  @Override
  public void handleFilter(IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse,
      IFilterChain chain) {

    // delegate to jslet
    service(iHttpWebletRequest, iHttpWebletResponse);

  }

  /**
   * Recomputes the lookup key from the request rather than reading the WebUri fields. It then
   * resolves a jslet by explicit mapping first and by root search second, and runs it.
   */
  @Override
  public void service(IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse) {
    AppLogger.out.printlnDebug("********* Jslet Service() START **********");
        
    String map_scan_path_str = null;
    String path_info = null;
       
    boolean fg_is_adjusted_request = false;
    // The ADJUSTED_* cgi vars are chosen only when ADJUSTED_REQUEST is exactly "true".
    String fg_is_adjusted_request_str = iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST");
    if (fg_is_adjusted_request_str != null && fg_is_adjusted_request_str.equals("true")) {
      fg_is_adjusted_request = true;  
    }
      
    // an adjusted request carries its paths in the ADJUSTED_* cgi vars
    if (fg_is_adjusted_request) {
      map_scan_path_str = iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
    }
    else {
      map_scan_path_str = iHttpWebletRequest.getWebletFullPath();        
    }
        
    if (fg_is_adjusted_request) {
      path_info = iHttpWebletRequest.getCgiVar("ADJUSTED_PATH_INFO");
    }
    else {
      path_info = iHttpWebletRequest.getPathInfo();        
    }

    String adjusted_map_scan_path_str =
      iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST_URI_PATH");

          
    AppLogger.out.printlnDebug("********* map_scan_path_str **********");
    AppLogger.out.printlnDebug("map_scan_path_str: " +  map_scan_path_str);
    AppLogger.out.printlnDebug("ADJUSTED_REQUEST_URI_PATH: " +  adjusted_map_scan_path_str);
        
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedBinfPath(): " + weppliContextCore.getUnresolvedBinfPath());
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedRealBasePath(): " + weppliContextCore.getUnresolvedRealBasePath());
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedRealDeployContextConfigFilePath(): " + weppliContextCore.getUnresolvedRealDeployContextConfigFilePath());
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedRealDeployContextConfigPath(): " + weppliContextCore.getUnresolvedRealDeployContextConfigPath());
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedRealDeployPath(): " + weppliContextCore.getUnresolvedRealDeployPath());
    AppLogger.out.printlnDebug("weppliContextCore.getUnresolvedRealJsletPath(): " + weppliContextCore.getUnresolvedRealJsletPath());
    AppLogger.out.printlnDebug("********* map_scan_path_str **********");
        
    // The lookup key is ADJUSTED_REQUEST_URI_PATH when specified, else the request URI path
    // relative to the weppli context and without path params, as processRequestUri saw it.
    // The same key appears in the 404 text and is passed to the error handlers.
    if (GenUtils.isSpecified(adjusted_map_scan_path_str)) {
      map_scan_path_str = adjusted_map_scan_path_str;
    }
    else {
      // otherwise use the request uri
      String request_uri_path_str = iHttpWebletRequest.getRequestUriPath();
      // Path params after the last ';' are cut first: with context path "/ctx/",
      // "/ctx/jslet/a.js;v=1" becomes "/ctx/jslet/a.js" and then the key "/jslet/a.js".
      if (request_uri_path_str.lastIndexOf(';') != -1) {
        request_uri_path_str = request_uri_path_str.substring(0, request_uri_path_str.lastIndexOf(';'));
      }
      map_scan_path_str = "/" + request_uri_path_str.substring(iHttpWebletRequest.getWeppliContextPath().length());
    }

    AppLogger.out.printlnDebug("map_scan_path_str: " +  map_scan_path_str);
    
    try {
      JavaScriptlet javaScriptlet =
        weppliContextCore.getMappedJslet(map_scan_path_str);
      boolean fg_found_jslet = false;
      // A mapped instance is used as is; otherwise the root search is repeated for this key and,
      // on a hit, the default instance for the found prefix, package and name is fetched.
      if (javaScriptlet == null) {
        // if the script is not mapped, search the jslet root folders
        String selected_scan_root_path = null;
        
        StrAttrContext ret_context =
          findJsletActualPath(map_scan_path_str);
        boolean fg_path_really_exists = false;
        String jslet_prefix = null;
        String jslet_package = null;
        String jslet_name = null;
        
        if ("true".equals(ret_context.getAttr("fg_found_jslet"))) {
          selected_scan_root_path = ret_context.getAttr("selected_scan_root_path");
          fg_found_jslet = true;
          fg_path_really_exists = "true".equals(ret_context.getAttr("fg_path_really_exists"));
          jslet_prefix = ret_context.getAttr("jslet_prefix");
          jslet_package = ret_context.getAttr("jslet_package");
          jslet_name = ret_context.getAttr("jslet_name");
        	
          AppLogger.out.printlnDebug("fg_path_really_exists: " + fg_path_really_exists);
          AppLogger.out.printlnDebug("fg_found_jslet: " + fg_found_jslet);
          AppLogger.out.printlnDebug("jslet_prefix: " + jslet_prefix);
          AppLogger.out.printlnDebug("jslet_package: " + jslet_package);
          AppLogger.out.printlnDebug("jslet_name: " + jslet_name);
        }
        
        // if the jslet file was found, get the default
        // javascriptlet instance for it
        if (fg_found_jslet) {
          javaScriptlet =
            weppliContextCore.getDefaultJslet(jslet_prefix, jslet_package, jslet_name);
             
        }
      }
      else {
        fg_found_jslet = true;
      }
           
      if (fg_found_jslet) {
        boolean fg_file_not_found = false;
        
        AppLogger.out.printlnDebug("javaScriptlet.handleRequest()");
        javaScriptlet.handleRequest(iHttpWebletRequest,
                                    iHttpWebletResponse);
      }
      else {
        // could not find resource
        iHttpWebletResponse.sendError(404, 
                                      "JavaScriptlet not found for: " +
                                      map_scan_path_str);
      }
      AppLogger.out.printlnDebug("********* Jslet Service() END **********");
    }
    // script errors are unwrapped and rendered as an error page
    catch (ServerScriptRtException ssre) {
      // The root cause is normalized to one AEcmaScriptException: used directly, taken from an
      // AJsException, or built around a javax.script ScriptException; any other cause leaves ese
      // null and the original is rethrown.
      Throwable throwable = ssre.getRootCause();
      AEcmaScriptException ese = null;
      if (throwable instanceof AEcmaScriptException) {
        ese = (AEcmaScriptException) throwable;  
      } 
      else if (throwable instanceof AJsException) {
        ese = ((AJsException) throwable).getOriginatingEcmaScriptException();
      }
      else if (throwable instanceof ScriptException) {
        ese = new JdkJsEcmaScriptException((ScriptException) throwable);  
      } 
      
      if (ese != null) {
        Throwable originatingThrowable =
          ese.getOriginatingException();
           
        // The response follows the script's originating exception. A halt sends nothing, and a
        // WebletRtException whose root cause is UnsupportedEncodingException gets the encoding
        // page. Everything else gets the script error page.
        if (originatingThrowable instanceof HaltRequestRtException) {
          // a halted request gets no error page
        }
        else if (originatingThrowable instanceof WebletRtException) {
          Throwable deepThrowable = 
            ((WebletRtException) originatingThrowable).getRootCause();
          if (deepThrowable instanceof UnsupportedEncodingException) {
            handleUnsupportedEncodingException((UnsupportedEncodingException) deepThrowable,
                                               iHttpWebletRequest,
                                               iHttpWebletResponse,
                                               map_scan_path_str);
          }
          else {
            // all other errors are reported as script exceptions
            handleEcmaScriptException(ese,
                                      iHttpWebletRequest,
                                      iHttpWebletResponse,
                                      map_scan_path_str);
          }
        }
        else {
          handleEcmaScriptException(ese,
                                    iHttpWebletRequest,
                                    iHttpWebletResponse,
                                    map_scan_path_str);
        }
      }
      else {
        // Rethrown unchanged: the sibling catch clause below does not catch exceptions thrown from
        // this handler, and the same holds for exceptions from the error handlers.
        throw ssre;  
      }
    }
    catch (Exception e) {
      // WebletRtException is unchecked, since service declares no exceptions, so any other checked
      // or unchecked exception from lookup or handling leaves wrapped in it.
      throw new WebletRtException(e);
    }
  }

  private void handleUnsupportedEncodingException(
      UnsupportedEncodingException uee,
      IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse,
      String map_scan_path) {
    // The exception message is HTML-escaped before it enters the HTML error body sent with status
    // 500.
    String exception_msg = "<h2>Server Script Encoding Exception:</h2><hr />";
    exception_msg += "Bad Encoding: " + GenUtils.escapeHtml(uee.getMessage()) + "<br />";
    iHttpWebletResponse.sendError(500, exception_msg);
  }

  private void handleEcmaScriptException(
      AEcmaScriptException ese,
      IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse,
      String map_scan_path) {
    // Only a RhinoJavaScriptletScriptException adds details; any other script exception yields a
    // 500 page carrying just this heading.
    String exception_msg = "<h2>Server Script Exception:</h2><hr />";
    int exception_line_number = ese.getLineNumber();
        
    // read the script up to the error line
    if (ese instanceof RhinoJavaScriptletScriptException) {
      RhinoJavaScriptletScriptException jsletException =
        (RhinoJavaScriptletScriptException) ese;
      // The script text is fetched again by the jslet's prefix, package and name, so the shown
      // fragment comes from the script source the context returns now.
      String script_str =
        weppliContextCore.getScriptForJavaScriptlet(jsletException.getJslet_prefix(),
                                                    jsletException.getJslet_package(),
                                                    jsletException.getJslet_name());
      LineNumberReader jsletScriptReader =
        new LineNumberReader(new StringReader(script_str));
      String curr_line_str = null;
      boolean fg_error_line_found = false;
      try {
         
        // Reads exception_line_number lines and keeps the last, so line numbers count from 1; for
        // 0 or less nothing is read, and past the end readLine yields null, which the message
        // shows as the text null.
        for (int i = 0; i < exception_line_number; i++) {
          curr_line_str = jsletScriptReader.readLine();
        }
      }
      catch (IOException ioe) {
        throw new WebletRtException(ioe);
      }

      // The message comes from the innermost cause after unwrapException peels the wrappers; both
      // the message and the line are escaped because they go into HTML.
      String error_message = unwrapException(ese.getOriginatingException()).getMessage();
      exception_msg += "Error in JavaScriptlet "
        + jsletException.getFullJsletPath()
        + " at line number: "
        + jsletException.getLineNumber()
        + "<br /> Error message: "
        + (error_message == null ? null : GenUtils.escapeHtml(error_message))
        + "<hr />Line Fragment:<br />"
        + (curr_line_str == null ? null : GenUtils.escapeHtml(curr_line_str));
    } /*end if - jslet exception*/

    iHttpWebletResponse.sendError(500, exception_msg);
  } /* end proc */

  /**
   * Peels wrappers recursively until a non-wrapper is reached: a Rhino WrappedException to its
   * cause, a ServerScriptRtException to its root cause, a RhinoEcmaScriptException to its
   * originating exception. A wrapper whose inner value is null is returned itself, and null input
   * returns null.
   */
  public Throwable unwrapException(Throwable ex) {
    Throwable ret_ex = null;

    // could be a WrappedException from Rhino
    if (ex instanceof WrappedException) {
      ret_ex = ((WrappedException)ex).getCause();
    }
    // could be wrapped by ServerScriptRtException
    else if (ex instanceof ServerScriptRtException) {
      ret_ex = ((ServerScriptRtException)ex).getRootCause();	  
    }
    // could be wrapped in RhinoEcmaScriptException
    else if (ex instanceof RhinoEcmaScriptException) {
      ret_ex = ((RhinoEcmaScriptException)ex).getOriginatingException();	  
    }

    if (ret_ex != null) {
      ret_ex = unwrapException(ret_ex);	  
    }
    else {
      ret_ex = ex;	  
    }
	
    return ret_ex;
  }
  
  /**
   * Returns part of one line of a source file read in the given charset. line_number and
   * char_number count from 1, and char_limit -1 means up to the end of the line. For "abcdef",
   * char 2 with limit 3 gives "bcd", while limit 10 is clipped to "bcdef".
   */
  private String readLineFragment(String file_src, int line_number,
      int char_number, int char_limit, String src_encoding_charset) {
    String ret_str = null;
    try {
      FileInputStream fileInputStream =
        new FileInputStream(FileManager.me
            .createFileObjWithRawPathUsingUri(file_src));
      InputStreamReader inputStreamReader =
        new InputStreamReader(fileInputStream, src_encoding_charset);
      LineNumberReader src_FileReader =
        new LineNumberReader(inputStreamReader);
      String curr_line_str = null;
      for (int i = 0; i < line_number; i++) {
        curr_line_str = src_FileReader.readLine();
        // When the file is shorter than line_number, reading stops and the method returns null.
        if (curr_line_str == null) {
          break;
        }
      }
      if (curr_line_str != null) {
        int read_start_index = char_number - 1;
        if (char_limit != -1) {
          int read_end_index = read_start_index + char_limit;
          if (read_end_index <= curr_line_str.length()) {
            ret_str =
              curr_line_str.substring(read_start_index, read_end_index);
          }
          else {
            ret_str = curr_line_str.substring(read_start_index);
          }
        }
        else {
          ret_str = curr_line_str.substring(read_start_index);
        }
      }
    }
    catch (FileNotFoundException fnfe) {
      // Missing files and read errors both leave as the unchecked WebletRtException.
      throw new WebletRtException(fnfe);
    }
    catch (IOException ioe) {
      throw new WebletRtException(ioe);
    }
    return ret_str;
  } /* end proc */

  @Override
  public void destroy() {
  }

} /*end class*/
