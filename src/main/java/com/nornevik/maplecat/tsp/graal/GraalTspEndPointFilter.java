/*
 * Runs .tsp pages as compiled Java classes or, in view-source mode, returns script sources
 * instead. processRequestUri claims non-directory .tsp URIs and handleFilter passes them to
 * service. In view-source mode service looks up tag, scriptlet, filter or library script text on
 * the context, falling back to the static-resource filter. Otherwise it derives a package and
 * work-directory paths from the request path, recompiles stale pages through GraalNspCompiler and
 * an external jikes or javac process, and runs the class loaded from the work directory. Script
 * errors become HTML 500 pages located through debug markers in the generated source. initConfig
 * must run first, because it sets the context and static filter that every request uses.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.http.w3c.W3cStaticResourceEndPointFilter;
import com.nornevik.maplecat.loader.RepositoryFactory;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.NspConfig;
import com.nornevik.maplecat.nsp.ServerScriptRtException;
import com.nornevik.maplecat.nsp.SrcParseRtException;
import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;
import com.nornevik.maplecat.nsp.ecmascript.AJsException;
import com.nornevik.maplecat.nsp.jstag.RhinoJsTagScriptException;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.HaltRequestRtException;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletRtException;
import com.nornevik.weppli.nsp.INspPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import jp.nihonsoft.util.GenUtils;

public class GraalTspEndPointFilter implements IEndPointFilter{

  /**
   * Context set by initConfig; every request uses it for script lookups, resource URLs, class
   * loading and settings, so service must not run before initConfig.
   */
  private WeppliContextCore weppliContextCore = null;
  /**
   * External compiler used by doCompile; the init attribute src_compiler may replace it, and only
   * "jikes" or "javac" (any case) are accepted there, anything else failing each compile.
   */
  private String src_compiler = "jikes";

  /**
   * Created in initConfig with the same filter config; view-source requests that name no complete
   * script are delegated to it.
   */
  private W3cStaticResourceEndPointFilter w3cStaticResourceEndPointFilter = null;

  // ============================================================
  //  Public Constructor(s)
  // ============================================================

  public GraalTspEndPointFilter() {
  }//public GraalTspEndPointFilter()

  // ============================================================
  // Methods from IEndPointFilter
  // ============================================================

  @Override
  public void initConfig( IFilterConfig iFilterConfig) {
    // The cast requires the context to be a WeppliContextCore; any other context type fails here
    // with a ClassCastException.
    this.weppliContextCore = (WeppliContextCore) iFilterConfig.getContext();

    // A missing src_compiler attribute keeps the jikes default; a present one is taken verbatim
    // and only checked when a compile runs.
    String temp_src_compiler = iFilterConfig.getInitAttr("src_compiler");
    if (temp_src_compiler != null) {
      this.src_compiler = temp_src_compiler;
    }

    //Serves the script sources in server_view_src mode when no script is requested.
    w3cStaticResourceEndPointFilter = new W3cStaticResourceEndPointFilter();
    w3cStaticResourceEndPointFilter.initConfig( iFilterConfig);
  }//public void initConfig( IFilterConfig iFilterConfig)

  /**
   * Claims the URI only when it names a non-directory whose actual object name ends in .tsp,
   * matched case-sensitively, so "page.TSP" is not claimed. On a match it also records whether the
   * path really exists as the execution target; for directories or other names it returns false
   * and leaves that flag untouched.
   */
  @Override
  public boolean processRequestUri( WebUri reqWebUri) {
    boolean fg_uri_matches_exists = false;

    if (! reqWebUri.getFg_is_directory()) {
      if (reqWebUri.getActual_obj_name().endsWith(".tsp")) {
        fg_uri_matches_exists = true;
        reqWebUri.setFg_execution_target_exists(reqWebUri.getFg_path_really_exists());
      }
    }
    return fg_uri_matches_exists;
  }

  /**
   * Acts as an end point: the chain is never invoked, and every request goes straight to service.
   */
  @Override
  public void handleFilter(
    IHttpWebletRequest iHttpWebletRequest,
    IHttpWebletResponse iHttpWebletResponse,
    IFilterChain chain) {
    service( iHttpWebletRequest, iHttpWebletResponse);
  }//public void handleFilter(

  /**
   * Chooses between view-source mode and page execution; in execution mode each failure is turned
   * into an error page or rethrown as a runtime exception, as the catch blocks below show.
   */
  @Override
  public void service(
    IHttpWebletRequest iHttpWebletRequest,
    IHttpWebletResponse iHttpWebletResponse) {
    boolean fg_server_view_src = false;

    // The path parameter is read first; only when it is not exactly "true" (case-sensitive) is the
    // request attribute Motor.server_view_src consulted, so either one can switch the mode on but
    // neither can switch the other off.
    String server_view_src = iHttpWebletRequest.getPathParam("server_view_src");
    if (isSpecified(server_view_src)
      && server_view_src.equals("true")) {
      fg_server_view_src = true;
    } else {
      server_view_src = (String) iHttpWebletRequest.getAttr("Motor.server_view_src");
      if (isSpecified(server_view_src)
        && server_view_src.equals("true")) {
        fg_server_view_src = true;
      }
    }

    if (fg_server_view_src) {
      // Each script kind needs both its prefix and name present; the package is optional and
      // passed through as given, even when null or empty.
      String jstag_prefix = iHttpWebletRequest.getPathParam("jstag_prefix");
      String jstag_package = iHttpWebletRequest.getPathParam("jstag_package");
      String jstag_name = iHttpWebletRequest.getPathParam("jstag_name");

      String jslet_prefix = iHttpWebletRequest.getPathParam("jslet_prefix");
      String jslet_package = iHttpWebletRequest.getPathParam("jslet_package");
      String jslet_name = iHttpWebletRequest.getPathParam("jslet_name");

      String jsfilter_prefix = iHttpWebletRequest.getPathParam("jsfilter_prefix");
      String jsfilter_package = iHttpWebletRequest.getPathParam("jsfilter_package");
      String jsfilter_name = iHttpWebletRequest.getPathParam("jsfilter_name");

      String jslib_src = iHttpWebletRequest.getPathParam("jslib_src");

      // The context's fg_disallow_view_src refuses every source, as it does for .nsp pages.
      if (weppliContextCore.isDisallowViewSource()) {
        // Checked before any parameters, so a 403 is sent even when a valid script is named.
        iHttpWebletResponse.sendError(403, "Server view source disallowed.");
      } else if (isSpecified(jstag_prefix) && isSpecified(jstag_name)) {
        String jstag_script =
          weppliContextCore.getScriptForJsTag(jstag_prefix, jstag_package, jstag_name);
        if (jstag_script != null) {
          // The script text is written raw to the body; only the not-found messages are
          // HTML-escaped, because they are placed inside HTML error output.
          iHttpWebletResponse.getBodyWriter().write(jstag_script);
        } else {
          String error_msg = null;
          // The package only changes the wording of the 404 message; the lookup above already
          // received it either way.
          if (isSpecified(jstag_package)) {
            error_msg =
              "JsTag not found: "
                + "&lt;" + GenUtils.escapeHtml(jstag_prefix) + ":" + GenUtils.escapeHtml(jstag_name)
                + " tag_package=\"" + GenUtils.escapeHtml(jstag_package) + "\"&gt;";
          } else {
            error_msg =
              "Js Tag not found: &lt;" + GenUtils.escapeHtml(jstag_prefix) + ":"
                + GenUtils.escapeHtml(jstag_name) + "&gt;";
          }

          iHttpWebletResponse.sendError( 404, error_msg);
        }//if (jstag_script != null)
      } else if (isSpecified(jslet_prefix) && isSpecified(jslet_name)) {
        String jslet_script =
          weppliContextCore.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
        if (jslet_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jslet_script);
        } else {
          String error_msg = null;
          if (isSpecified(jslet_package)) {
            error_msg =
              "JavaScriptlet not found: "
                + "jslet_prefix=" + GenUtils.escapeHtml(jslet_prefix)
                + " jslet_package=" + GenUtils.escapeHtml(jslet_package)
                + " jslet_name="+ GenUtils.escapeHtml(jslet_name);
          } else {
            error_msg =
              "JavaScriptlet not found: "
                + "jslet_prefix=" + GenUtils.escapeHtml(jslet_prefix)
                + " jslet_name="+ GenUtils.escapeHtml(jslet_name);
          }

          iHttpWebletResponse.sendError( 404, error_msg);
        }//if (jslet_script != null)
      } else if (isSpecified(jsfilter_prefix) && isSpecified(jsfilter_name)) {
        String jsfilter_script =
          weppliContextCore.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);
        if (jsfilter_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jsfilter_script);
        } else {
          String error_msg = null;
          if (isSpecified(jsfilter_package)) {
            error_msg =
              "JsFilter not found: "
                + "jsfilter_prefix=" + GenUtils.escapeHtml(jsfilter_prefix)
                + " jsfilter_package=" + GenUtils.escapeHtml(jsfilter_package)
                + " jsfilter_name="+ GenUtils.escapeHtml(jsfilter_name);
          } else {
            error_msg =
              "JsFilter not found: "
                + "jsfilter_prefix=" + GenUtils.escapeHtml(jsfilter_prefix)
                + " jsfilter_name="+ GenUtils.escapeHtml(jsfilter_name);
          }

          iHttpWebletResponse.sendError( 404, error_msg);
        }//if (jsfilter_script != null)
      } else if (isSpecified(jslib_src)) {
        String jslib_script =
          weppliContextCore.getScriptForJsLib(jslib_src);
        if (jslib_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jslib_script);
        } else {
          String error_msg = null;
          if (isSpecified(jslet_package)) {
            error_msg =
              "JsLib not found: "
                + "jslib_src=" + GenUtils.escapeHtml(jslib_src);
          } else {
            error_msg =
              "JsLib not found: "
                + "jslib_src=" + GenUtils.escapeHtml(jslib_src);
          }

          iHttpWebletResponse.sendError( 404, error_msg);
        }//if (jslib_script != null)
      } else {
        // Also reached when only a prefix or only a name is given, because every branch above
        // requires both.
        w3cStaticResourceEndPointFilter.service( iHttpWebletRequest, iHttpWebletResponse);
      }
    } else {
      // The default NSP content type from the context must be non-null here, since
      // equalsIgnoreCase is called on it.
      String content_type = weppliContextCore.getDefaultNspContentType();
      //Only set the content type when it differs from the default one.
      if (!content_type.equalsIgnoreCase("text/html; charset=ISO-8859-1")) {
        iHttpWebletResponse.setContentType(weppliContextCore.getDefaultNspContentType());
        // When the configured type carries a charset, the request charset is set from the
        // response's charset right after the content type is applied, so both sides use the same
        // encoding.
        if (content_type.toLowerCase().indexOf("charset") != -1) {
          iHttpWebletRequest.setCharset(iHttpWebletResponse.getCharset());
        }
      }

      // The app home path is normalised to end in a slash before the work subdirectories are
      // appended, e.g. "/opt/app" becomes "/opt/app/" and then "/opt/app/work/firecat_work/".
      String work_dir_path = FileManager.me.getAppHomePathStr();
      if (! work_dir_path.endsWith("/")) {
        work_dir_path = work_dir_path + "/";
      }
      // work_dir_root_path is the class loader root: every generated package starts with
      // firecat_work, so classes resolve under work/firecat_work/... relative to it.
      String work_dir_root_path = work_dir_path + "work/";
      work_dir_path = work_dir_path + "work/" + "firecat_work/";

      // Lower-cased so the package name segment and the work directory name built from it agree.
      String hostname_in_package_name_format =
        weppliContextCore.getHostname_in_package_name_format().toLowerCase();

      //nsp_name: nsp file name
      //nsp_dir_relative_path: path starting from weppli resource-base
      //    and finishing with a slash.
      //src_package_name: Java package to put the NSP class in.
      //nsp_weblet_name: NSP class name.
      String nsp_path = null;
      String weppli_context_path = null;
      boolean fg_is_adjusted_request = false;
      // Both the page path and the context path come from the ADJUSTED_* CGI variables together,
      // or both from the request; mixing them would break the stripping of the context path below.
      String fg_is_adjusted_request_str =
        iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST");
      if (fg_is_adjusted_request_str != null
          && fg_is_adjusted_request_str.equals("true")) {
        fg_is_adjusted_request = true;
      }
      if (fg_is_adjusted_request) {
        nsp_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
      } else {
        nsp_path = iHttpWebletRequest.getWebletFullPath();
      }
      if (fg_is_adjusted_request) {
        weppli_context_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
      } else {
        weppli_context_path = iHttpWebletRequest.getWeppliContextPath();
      }

      // Worked example with path "/ctx/a/b/page.tsp" and host segment "h": nsp_name is "page.tsp",
      // nsp_dir_relative_path is "/ctx/a/b/", its package form is ".ctx.a.b.", nsp_weblet_name is
      // "page_tsp", src_package_name becomes "firecat_work.h.ctx.a.b", and the source path ends in
      // work/firecat_work/h/ctx/a/b/page_tsp.java.
      int index_of_last_slash = nsp_path.lastIndexOf('/');
      String nsp_name = nsp_path.substring(index_of_last_slash + 1);
      String nsp_dir_relative_path = nsp_path.substring( 0, index_of_last_slash + 1);
      //Using the DOT ('.') as a directory seperator for the package name.
      String nsp_dir_relative_path_in_package_name_format =
        nsp_dir_relative_path.replace('/', '.');

      //Using '_' instead of '.' to seperate the java class name.
      String nsp_weblet_name = nsp_name.replace('.', '_');

      String src_package_name = "firecat_work." + hostname_in_package_name_format;
      // For a page directly under the root the directory is "/", whose package form is just ".",
      // so nothing is appended; otherwise the trailing dot is dropped before appending, e.g.
      // ".a.b." becomes ".a.b".
      if (! nsp_dir_relative_path_in_package_name_format.equals(".")) {
        src_package_name =
          src_package_name
            + nsp_dir_relative_path_in_package_name_format.substring(0, nsp_dir_relative_path_in_package_name_format.length() - 1);
      }

      // nsp_dir_relative_path starts with a slash, so it joins the host segment to the directory
      // path without doubling separators.
      String nsp_work_dir_path = work_dir_path + hostname_in_package_name_format
        + nsp_dir_relative_path;
      String nsp_work_dir_full_src_path =
        nsp_work_dir_path + nsp_weblet_name + ".java";
      String nsp_work_dir_full_class_path =
        nsp_work_dir_path + nsp_weblet_name + ".class";

      AppLogger.out.printlnDebug( "work_dir_path: " + work_dir_path);
      AppLogger.out.printlnDebug( "hostname_in_package_name_format: " + hostname_in_package_name_format);
      AppLogger.out.printlnDebug( "nsp_path: " + nsp_path);
      AppLogger.out.printlnDebug( "nsp_name: " + nsp_name);
      AppLogger.out.printlnDebug( "nsp_dir_relative_path: " + nsp_dir_relative_path);

      AppLogger.out.printlnDebug( );
      AppLogger.out.printlnDebug( "src_package_name: " + src_package_name);
      AppLogger.out.printlnDebug( "nsp_weblet_name: " + nsp_weblet_name);
      AppLogger.out.printlnDebug( "nsp_work_dir_path: " + nsp_work_dir_path);

      AppLogger.out.printlnDebug( );
      AppLogger.out.printlnDebug( "nsp_work_dir_full_src_path: " + nsp_work_dir_full_src_path);
      AppLogger.out.printlnDebug( "nsp_work_dir_full_class_path: " + nsp_work_dir_full_class_path);


      //nsp_virtual_path: path of the NSP file's resource URL.
      String nsp_context_relative_path =
        nsp_path.substring( weppli_context_path.length());
      if (! GenUtils.strStartsWith( nsp_context_relative_path, "/")) {
        nsp_context_relative_path = '/' + nsp_context_relative_path;
      }

      // A null URL means the context has no such resource; the page is then treated as not found
      // without compiling.
      URL nspUrl =
        weppliContextCore.getResourceUrl( nsp_context_relative_path);
      // Stays empty when no URL is found; the error handlers below receive this value.
      String nsp_virtual_path = "";

      try {
        //fg_file_found: Whether the NSP file exists.
        boolean fg_file_found = false;
        //(Re-)compile when there is no generated source yet, the NSP is newer
        //  than the generated source, or the class file is missing.
        boolean fg_do_compile = false;

        // Built before the existence test so the class-file check below can use it.
        File nspWorkClassPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_class_path);

        if (nspUrl != null) {
          nsp_virtual_path = nspUrl.getPath();

          File nspPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_virtual_path);

          // Only a regular file counts as found; a directory or missing path at the URL leads to
          // the not-found branch.
          if (nspPath.isFile()) {
            File nspWorkSrcPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_src_path);

            if (nspWorkSrcPath.exists()) {
              // Compiles when the page is not older than the generated source (equal timestamps
              // recompile), or when the source is newer but its class file is gone; e.g. a page
              // modified at 100 and a source at 200 with the class present skips compiling.
              if (nspPath.lastModified() < nspWorkSrcPath.lastModified()) {
                if (! nspWorkClassPath.exists()) {
                  fg_do_compile = true;
                }
              } else {
                fg_do_compile = true;
              }
            } else {
              fg_do_compile = true;
            }

            fg_file_found = true;
          } else {
            fg_file_found = false;
          }
        }

        if (fg_do_compile) {
          // The final false is passed to GraalNspCompiler as fg_do_compile_script. A failing
          // compile throws, so the page class is not loaded for this request.
          doCompile(nsp_virtual_path,
            nsp_weblet_name, work_dir_path,
            hostname_in_package_name_format, nsp_dir_relative_path,
            src_package_name, nsp_work_dir_full_src_path, false);
        }

        if (fg_file_found) {//If an NSP actual source or script file is found.
          String load_class_name = src_package_name + '.' + nsp_weblet_name;

          // A new class loader is created on every request, parented on the context's loader, so a
          // class recompiled since the last request is loaded afresh rather than reused from an
          // earlier loader.
          URL[] url_arr = new URL[1];
          URI tempUri = FileManager.me.createUriObj(work_dir_root_path);
          // The loader root is the work/ directory, matching the firecat_work. prefix of every
          // generated package name.
          url_arr[0] = new URL("file", "", tempUri.toString());

          AppLogger.out.printlnDebug( "url_arr[0]: " + url_arr[0]);

          URLClassLoader urlClassLoader =
            new URLClassLoader( url_arr, weppliContextCore.getClassLoader());
          AppLogger.out.printlnDebug( "Using URLClassLoader urlClassLoader.");
          // newInstance needs a public no-argument constructor in the generated class, and the
          // cast requires it to implement INspPage.
          INspPage iNspPage =
            (INspPage) urlClassLoader.loadClass(load_class_name).newInstance();

          AppLogger.out.printlnDebug( "Just after using URLClassLoader urlClassLoader.");

          // Each request gets a new page instance, configured with the context proxy and page file
          // name and given the tag manager before it handles the request.
          iNspPage.initConfig( new NspConfig( weppliContextCore.getProxy(), nsp_name));
          iNspPage.setPageTagManager( weppliContextCore.getWeppliContextTagManager());
          iNspPage.handleRequest( iHttpWebletRequest, iHttpWebletResponse);
        } else {
          // A missing page is redirected when this context init attribute is set (isSpecified
          // rejects null, empty and "null"), otherwise answered with a plain 404.
          String error_404_redirect_url =
            weppliContextCore.getInitAttr("firecat_error_404_redirect_url");
          if (isSpecified(error_404_redirect_url)) {
            iHttpWebletResponse.sendRedirect(error_404_redirect_url);
          } else {
            iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
            iHttpWebletResponse.sendError( 404, "File not found.");
          }
        }
      } catch (WebletRtException wre) {
        // Only an encoding failure inside a WebletRtException becomes an error page; any other one
        // propagates unchanged, and since it is thrown from a catch clause the Exception handler
        // below does not re-wrap it.
        Throwable throwable = wre.getRootCause();
        if (throwable instanceof UnsupportedEncodingException) {
          handleUnsupportedEncodingException((UnsupportedEncodingException) throwable,
            iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
        } else {
          throw wre;
        }
      } catch (SrcParseRtException spre) {
        handleSrcParseRtException( spre,
          iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
      } catch (ServerScriptRtException ssre) {
        // The root cause is normalised to an AEcmaScriptException from one of three shapes; any
        // other cause, or none, rethrows the original exception.
        Throwable throwable = ssre.getRootCause();
        AEcmaScriptException ese = null;
        if (throwable instanceof AEcmaScriptException) {
          ese = (AEcmaScriptException) throwable;
        } else if (throwable instanceof AJsException) {
          ese = ((AJsException) throwable).getOriginatingEcmaScriptException();
        } else if (throwable instanceof GraalEcmaScriptException) {
          ese = (GraalEcmaScriptException) throwable;
        }
        if (ese != null) {
          Throwable originatingThrowable = ese.getOriginatingException();
          // With a HaltRequestRtException as originating cause no error page is produced; nothing
          // further is sent from here.
          if (!(originatingThrowable instanceof HaltRequestRtException)) {
            // An encoding failure wrapped in a WebletRtException gets the encoding page, as in the
            // first catch block; every other script failure gets the detailed script error page.
            if (originatingThrowable instanceof WebletRtException) {
              Throwable deepThrowable =
                ((WebletRtException) originatingThrowable).getRootCause();
              if (deepThrowable instanceof UnsupportedEncodingException) {
                handleUnsupportedEncodingException((UnsupportedEncodingException) deepThrowable,
                  iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
              } else {
                handleEcmaScriptException( ese,
                  iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path,
                  nsp_work_dir_full_src_path);
              }
            } else {
              handleEcmaScriptException( ese,
                iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path,
                nsp_work_dir_full_src_path);
            }
          }//if (!(originatingThrowable instanceof HaltRequestRtException))
        } else {
          throw ssre; //rethrow ServerScriptRtException
        }
      } catch (Exception e) {
        // Checked exceptions, such as those from class loading, the URL build or the compile
        // process, are wrapped because service declares no checked exceptions.
        throw new WebletRtException(e);
      }//try-catch
    }//if (fg_server_view_src)
  }//public void service(
  //<---- END  IEndPoint method implementation. ---->

  private void handleUnsupportedEncodingException(
    UnsupportedEncodingException uee,
    IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
    String nsp_virtual_path) {
    // Sends a 500 page with the escaped message of the encoding exception.
    String exception_msg = "<h2>Server Script Encoding Exception:</h2><hr />";

    exception_msg = exception_msg + "Bad Encoding: "
      + GenUtils.escapeHtml( uee.getMessage()) + "<br />";
    iHttpWebletResponse.sendError( 500, exception_msg);
  }//private void handleUnsupportedEncodingException(

  /**
   * Builds a 500 page from the parse exception's source name, line, column and message, then
   * appends up to 32 characters of the offending line starting at the reported column. Any failure
   * reading that fragment is ignored, so the page is still sent without it.
   */
  private void handleSrcParseRtException( SrcParseRtException spre,
    IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
    String nsp_virtual_path) {
    String exception_msg = "<h2>Server Script Parse Exception:</h2><hr />";

    exception_msg = exception_msg + "From file: "
      + GenUtils.escapeHtml(spre.getSrc_name()) + "<br />";
    exception_msg = exception_msg + "Around line number: "
      + spre.getSrc_line() + "<br />";
    exception_msg = exception_msg + "Near char number: "
      + spre.getSrc_col() + "<br />";
    exception_msg = exception_msg + "Exception Msg: "
      + GenUtils.escapeHtml(spre.getSimpleMessage()) + "<br />";

    try {
      // Reads the page file itself, not the generated Java source, using the response charset.
      String line_frag = readLineFragment( nsp_virtual_path, spre.getSrc_line(), spre.getSrc_col(),
        32, iHttpWebletResponse.getCharset());
      exception_msg = exception_msg + "<hr />Line Fragment:<br />"
        + GenUtils.escapeHtml(line_frag);
    } catch (Exception e) {
      //do nothing.
    }

    iHttpWebletResponse.sendError( 500, exception_msg);
  }//private void handleSrcParseRtException(

  /**
   * Maps a script error back to the page source. It reads the generated Java file, finds the first
   * line with the start marker, skips exception_line_number further lines and parses the ln, char
   * and file values from the last debug comment on the line reached. It then sends a 500 page with
   * those values, the exception class and message, a page line fragment and, for tag script
   * errors, the tag name and line.
   */
  private void handleEcmaScriptException(
    AEcmaScriptException ese,
    IHttpWebletRequest iHttpWebletRequest,
    IHttpWebletResponse iHttpWebletResponse,
    String nsp_virtual_path, String nsp_work_dir_full_src_path) {
    String exception_msg = "<h2>Server Script Exception:</h2><hr />";

    int exception_line_number = ese.getLineNumber();
    // These strings are searched for literally, including their leading spaces, so each must
    // appear in exactly this form in the generated source for the position to be found.
    String server_script_start_marker = " // SERVER_SCRIPT_START_MARKER";
    //Debug info comment appended to generated source lines: ln=[..] char=[..] file=[..]
    String debug_info_start_marker = " // ln=[";
    String line_number_start_marker = "ln=[";
    String line_number_end_marker = "]";
    String char_number_start_marker = "char=[";
    String char_number_end_marker = "]";
    String file_name_start_marker = "file=[";
    String file_name_end_marker = "]";

    try (LineNumberReader nsp_work_dir_full_src_pathFileReader =
        new LineNumberReader(new FileReader(nsp_work_dir_full_src_path))) {

      String curr_line_str = null;

      boolean fg_error_line_found = false;
      while (! fg_error_line_found
           && ((curr_line_str = nsp_work_dir_full_src_pathFileReader.readLine()) != null) ) {

        // Only the first marker line is used; the flag set at the end of this block stops the loop
        // after it.
        if (curr_line_str.indexOf(server_script_start_marker) != -1) {

          if (exception_line_number != -1) {
            for (int i = 0; i < exception_line_number; i++) {
              curr_line_str = nsp_work_dir_full_src_pathFileReader.readLine();
            }
          } else {
            AppLogger.out.printlnDebug( "exception_line_number: " + exception_line_number);
            AppLogger.out.printlnDebug( "ecmaScriptException message: " + ese.getMessage());
            AppLogger.out.printDebug( ese);
          }

          AppLogger.out.printlnDebug( "curr_line_str: " + curr_line_str);

          // Uses the last debug comment on the line. Example: "x(); // ln=[12] char=[5]
          // file=[/p.tsp]" yields line "12", char "5" and file "/p.tsp"; each end index is
          // searched from its start index, so the first "]" after the value closes it.
          int debug_info_start_index = curr_line_str.lastIndexOf(debug_info_start_marker);
          String debug_info_str = curr_line_str.substring(debug_info_start_index);

          int line_number_start_index = debug_info_str.indexOf(line_number_start_marker)
            + line_number_start_marker.length();
          int line_number_end_index = debug_info_str.indexOf(line_number_end_marker,
            line_number_start_index);
          String line_number_str = debug_info_str.substring(line_number_start_index, line_number_end_index);
          int char_number_start_index = debug_info_str.indexOf(char_number_start_marker)
            + char_number_start_marker.length();
          int char_number_end_index = debug_info_str.indexOf(char_number_end_marker,
            char_number_start_index);
          String char_number_str = debug_info_str.substring(char_number_start_index, char_number_end_index);

          int file_name_start_index = debug_info_str.indexOf(file_name_start_marker)
            + file_name_start_marker.length();
          int file_name_end_index = debug_info_str.indexOf(file_name_end_marker,
            file_name_start_index);
          String file_name_str = debug_info_str.substring(file_name_start_index, file_name_end_index);

          exception_msg = exception_msg + "From file: "
            + GenUtils.escapeHtml(file_name_str) + "<br />";
          exception_msg = exception_msg + "Around line number: "
            + line_number_str + "<br />";
          exception_msg = exception_msg + "Near char number: "
            + char_number_str + "<br />";

          Throwable originatingThrowable = ese.getOriginatingException();
          // With an originating throwable its toString and message are shown; otherwise the script
          // exception's own simple message is used under a fixed class label.
          if (originatingThrowable != null) {
            exception_msg = exception_msg + "Exception Class: "
              + GenUtils.escapeHtml(originatingThrowable.toString()) + "<br />";
            exception_msg = exception_msg + "<hr />Exception Msg: "
              + GenUtils.escapeHtml(originatingThrowable.getMessage()) + "<br />";

            AppLogger.out.printDebug(originatingThrowable);
          } else {
            exception_msg = exception_msg + "Exception Class: FESI.Exceptions" + ".EcmaScriptException<br />";
            exception_msg = exception_msg + "<hr />Exception Msg: "
              + GenUtils.escapeHtml(ese.getSimpleMessage()) + "<br />";
            AppLogger.out.printDebug(ese);
          }

          try {
            // The extracted text values are parsed back to numbers; a non-numeric value, like any
            // fragment read failure, just leaves the fragment out.
            String line_frag = readLineFragment( nsp_virtual_path, Integer.parseInt(line_number_str),
              Integer.parseInt(char_number_str), 32, iHttpWebletResponse.getCharset());
            exception_msg = exception_msg + "<hr />Line Fragment:<br />"
              + GenUtils.escapeHtml(line_frag);
          } catch (Exception e) {
            //do nothing.
          }

          // The whole wrapper chain is unwrapped, so a tag script error is recognised even when
          // nested in other script exceptions.
          Throwable rootCause = unwrapException( originatingThrowable);
          if (rootCause instanceof RhinoJsTagScriptException) {
            RhinoJsTagScriptException rootException =
              (RhinoJsTagScriptException) rootCause;
            exception_msg = exception_msg + "<hr />Error in tag &lt;"
              + rootException.getFullTagName()
              + "&gt; at line number: " + rootException.getLineNumber() + "<br />";
          }//if (rootCause instanceof RhinoJsTagScriptException)
          fg_error_line_found = true;
        }//if (curr_line_str.indexOf(server_script_start_marker) != -1)
      }//while (! fg_error_line_found

    } catch (java.io.FileNotFoundException fnfe) {
      // A missing or unreadable generated source propagates as WebletRtException, so no 500 page
      // is sent from here in that case.
      throw new WebletRtException( fnfe);
    } catch (java.io.IOException ioe) {
      throw new WebletRtException( ioe);
    } catch (java.lang.IndexOutOfBoundsException | NullPointerException ioobe) {
      // Reached when the line has no debug comment (index -1), a marker value is missing, or
      // reading runs past the end of the file: the details are logged and the 500 below still goes
      // out with the message built so far.
      AppLogger.out.printlnDebug( "exception_line_number: " + exception_line_number);
      AppLogger.out.printlnDebug( "ecmaScriptException message: " + ese.getMessage());
      AppLogger.out.printDebug( ese);
    }

    // Also reached when no marker line exists, in which case the page carries only the heading.
    iHttpWebletResponse.sendError( 500, exception_msg);

  }//private void handleEcmaScriptException(

  /**
   * Follows the cause chain recursively through Rhino WrappedException, ServerScriptRtException,
   * GraalEcmaScriptException and JdkJsEcmaScriptException, returning the first throwable that is
   * none of these, or the wrapper itself when its wrapped cause is null. A null argument is
   * returned as null.
   */
  public Throwable unwrapException(Throwable ex) {
    Throwable ret_ex = null;

    if (ex instanceof org.mozilla.javascript.WrappedException) {
      ret_ex = ((org.mozilla.javascript.WrappedException) ex).getCause();
    } else if (ex instanceof ServerScriptRtException) {
      ret_ex = ((ServerScriptRtException) ex).getRootCause();
    } else if (ex instanceof GraalEcmaScriptException) {
      ret_ex = ((GraalEcmaScriptException) ex).getOriginatingException();
    } else if (ex instanceof JdkJsEcmaScriptException) {
      ret_ex = ((JdkJsEcmaScriptException) ex).getOriginatingException();
    }

    if (ret_ex != null) {
      ret_ex = unwrapException( ret_ex);
    } else {
      ret_ex = ex;
    }

    return ret_ex;
  }//public Throwable unwrapException(Throwable ex) {

  /**
   * Returns up to char_limit characters of a 1-based line starting at a 1-based column, or null
   * when the file has fewer lines than line_number or line_number is 0 or less.
   */
  private String readLineFragment( String file_src, int line_number, int char_number,
      int char_limit, String src_encoding_charset) {
    String ret_str = null;
    String curr_line_str = null;

    // An unsupported charset name fails as an IOException and, like a missing file, leaves this
    // method as a WebletRtException.
    try (FileInputStream fileInputStream =
        new FileInputStream(FileManager.me.createFileObjWithRawPathUsingUri(file_src));
      InputStreamReader inputStreamReader =
        new InputStreamReader( fileInputStream, src_encoding_charset);
      LineNumberReader src_FileReader = new LineNumberReader( inputStreamReader)) {

      // After the loop curr_line_str holds line line_number; e.g. 3 reads three lines and keeps
      // the third.
      for (int i = 0; i < line_number; i++) {
        curr_line_str = src_FileReader.readLine();
        if (curr_line_str == null) {
          break;
        }
      }

      //Read the portion of the source code line in error.
      if (curr_line_str != null) {
        // Worked cases with a 50-character line and limit 32: column 10 gives indices 9 to 41, 32
        // characters; column 30 would end at 61, past the line, so the rest from index 29, 21
        // characters, is returned. A column of 0 or beyond the line end throws
        // StringIndexOutOfBoundsException, which both callers swallow.
        int read_start_index = char_number - 1;

        // A limit of -1 means no limit: the rest of the line from the column is returned.
        if (char_limit != -1) {
          int read_end_index = read_start_index + char_limit;
          if (read_end_index <= curr_line_str.length()) {
            ret_str = curr_line_str.substring(read_start_index, read_end_index);
          } else {
            ret_str = curr_line_str.substring(read_start_index);
          }
        } else {
          ret_str = curr_line_str.substring(read_start_index);
        }
      }//if (curr_line_str != null)
    } catch (java.io.FileNotFoundException fnfe) {
      throw new WebletRtException( fnfe);
    } catch (java.io.IOException ioe) {
      throw new WebletRtException( ioe);
    }

    return ret_str;
  }//private String readLineFragment(

  /**
   * Regenerates and compiles one page: builds a classpath from the running JVM's class path,
   * rt.jar under java.home and each jar under sys/lib/WEPPLI_SHARE/, calls
   * GraalNspCompiler.compile, then runs the configured compiler as a child process on the Java
   * source and throws WebletRtException on a non-zero exit.
   */
  private void doCompile(
    String nsp_virtual_path,
    String nsp_weblet_name, String work_dir_path,
    String hostname_in_package_name_format, String nsp_dir_relative_path,
    String src_package_name, String nsp_work_dir_full_src_path,
    boolean fg_do_compile_script)
      throws InterruptedException, IOException {

    String context_dir_unresolved_real_path =
    weppliContextCore.getUnresolvedRealPath( "/");

    String motor_class_path = System.getProperty("java.class.path");
    String rt_class_path =
      System.getProperty("java.home") + "/lib/rt.jar";

    String weppli_share_class_path = null;
    //Load the jar libraries from WEPPLI_SHARE.
    String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
    if (! weppli_share_lib_dir_path.endsWith("/")) {
      weppli_share_lib_dir_path = weppli_share_lib_dir_path + "/";
    }
    weppli_share_lib_dir_path =
      weppli_share_lib_dir_path + "sys/lib/WEPPLI_SHARE/";

    String[] weppli_share_repository_lib_path_arr =
      RepositoryFactory.getJarPathsFromDir(
        null, weppli_share_lib_dir_path, true);

    int weppli_share_repository_lib_repository_count =
      weppli_share_repository_lib_path_arr.length;

    // Jar paths are joined with ':' in the order returned, e.g. a.jar and b.jar give
    // "a.jar:b.jar".
    for (int i = 0; i < weppli_share_repository_lib_repository_count; i++) {
      if (i ==  0) {
        weppli_share_class_path = weppli_share_repository_lib_path_arr[i];
      } else {
        weppli_share_class_path = weppli_share_class_path
          + ":" + weppli_share_repository_lib_path_arr[i];
      }//if (i ==  0) {
    }//for (int i = 0; i < weppli_share_repository_lib_repository_count; i++) {
    GraalNspCompiler.compile(
      context_dir_unresolved_real_path, nsp_virtual_path,
      nsp_weblet_name, work_dir_path,
      hostname_in_package_name_format, nsp_dir_relative_path,
      src_package_name, fg_do_compile_script
    );

    String compilation_cmd = "";

    // Both compiler names are matched ignoring case. jikes gets rt.jar explicitly on its
    // classpath; javac is looked up under jdk.home, or under java.home plus a slash, followed by
    // bin/javac, so a jdk.home value must itself end with a slash.
    if (src_compiler.equalsIgnoreCase("jikes")) {
      compilation_cmd =
        "jikes +E -classpath "
          + rt_class_path
          + ":" + motor_class_path
          + ":" + weppli_share_class_path
          + " " + nsp_work_dir_full_src_path;
    } else if (src_compiler.equalsIgnoreCase("javac")) {
      String[] compilation_classpath_arr =
        new String[] { motor_class_path, weppli_share_class_path };
      compilation_cmd =
        FileManager.me.getJavacCompilationCmd(
          (System.getProperty("jdk.home", System.getProperty("java.home") + "/") + "bin/javac"), compilation_classpath_arr,
          nsp_work_dir_full_src_path);
    } else {
      // An unknown compiler name fails only after GraalNspCompiler.compile has already run, and no
      // class is built.
      throw new WebletRtException( "Unknow src compiler: " + src_compiler);
    }//if (src_compiler.equalsIgnoreCase("jikes"))

    AppLogger.out.printlnDebug( "compilation_cmd: " + compilation_cmd);
    // Runtime.exec(String) splits the command on whitespace, so no path or classpath entry in it
    // may contain spaces.
    Process compilationProcess = Runtime.getRuntime().exec(compilation_cmd);
    // Stdin is closed at once and both output streams are drained on background threads so the
    // child cannot stall on a full pipe while this thread waits; the compiler's output is
    // discarded, so a failure reports only the source path.
    compilationProcess.getOutputStream().close();
    drainStream(compilationProcess.getInputStream());
    drainStream(compilationProcess.getErrorStream());
    if (compilationProcess.waitFor() != 0) {
      throw new WebletRtException("NSP compilation failed: " + nsp_work_dir_full_src_path);
    }
  }//private void doCompile(

  /**
   * Reads and discards the stream on a daemon thread until end of stream, then closes it; as a
   * daemon the thread cannot keep the JVM alive, and read errors end it silently.
   */
  private static void drainStream(final InputStream in) {
    Thread drainer = new Thread(() -> {
      try (InputStream is = in) {
        byte[] buf = new byte[4096];
        while (is.read(buf) != -1) {
          //discard output.
        }
      } catch (IOException ioe) {
        //do nothing.
      }
    });
    drainer.setDaemon(true);
    drainer.start();
  }//private static void drainStream(

  //<---- BEGIN Lifecycle methods. ---->
  @Override
  public void destroy() {
  }//public void destroy()
  //<---- END Lifecycle methods. ---->

  public boolean isSpecified(String str) {
    // Treats null, the empty string and the literal text "null" as not specified; e.g. a parameter
    // value "null" is ignored like a missing one, while " " counts as specified.
    boolean result = false;

    if (str != null
        && ! str.equals("")
        && ! str.equals("null")) {
      result = true;
    }//if (str != null

    return result;
  }//public boolean isSpecified(String str)


}//public class GraalTspEndPointFilter implements IEndPointFilter{
