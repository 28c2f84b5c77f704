/*
 * Serves requests for .nsp pages. It claims URIs ending in ".nsp". When source viewing is asked
 * for, it returns the body of a named tag, scriptlet, filter or library script. Otherwise it turns
 * the page into a Java class under the work directory and runs it. The page is regenerated and
 * recompiled by an external compiler process when the generated source is missing or not newer
 * than the page, or when the class file is missing. The class is then loaded through a fresh
 * URLClassLoader and handed the request. Parse, encoding and script failures become HTML 500
 * pages, which map the error back to the original source position through debug comments in the
 * generated Java.
 */
package com.nornevik.maplecat.nsp.rhino;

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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.script.ScriptException;

import jp.nihonsoft.util.GenUtils;

import org.mozilla.javascript.WrappedException;

/**
 * <b>RhinoNspEndPointFilter.java</b>:<br>
 *  
 * FireCAT NSP 엔드 포인트 필터 입니다.
 * 
 */
public class RhinoNspEndPointFilter implements IEndPointFilter {
  /**
   * Set by initConfig and read by every later method, so initConfig must run before service.
   */
  private WeppliContextCore weppliContextCore = null;
  /**
   * Read only by doCompile. Only "jikes" or "javac" (case ignored) are accepted there; any other
   * value makes every compilation throw.
   */
  private String src_compiler = "jikes"; // jikes or javac, default is jikes
  /**
   * Created in initConfig. service hands it the view-source requests that name no script.
   */
  private W3cStaticResourceEndPointFilter w3cStaticResourceEndPointFilter = null;

  /**
   * No setup here; all state comes from initConfig.
   */
  public RhinoNspEndPointFilter() {
  }

  // implement IEndPointFilter interface
  public void initConfig(IFilterConfig iFilterConfig) {
    // IFilterConfig 객체의 getContext() 메서드로 웹리서비스 컨텍스트를 얻어 냅니다.
    weppliContextCore = (WeppliContextCore) iFilterConfig.getContext();
    // 초기화 매개변수 "src_compiler" 가 지정되어 있으면 그 값을 사용 합니다.
    String temp_src_compiler = iFilterConfig.getInitAttr("src_compiler");
    // A missing init attribute keeps the default. An empty string is kept as given and later
    // rejected by doCompile as an unknown compiler.
    if (temp_src_compiler != null) {
      src_compiler = temp_src_compiler;
    }

    // W3C 정적 자원에 대한 처리는 W3cStaticResourceEndPointFilter 클래스에서
    // 이루어 지므로, 그 인스턴스를 생성하고 초기화 합니다.
    w3cStaticResourceEndPointFilter = new W3cStaticResourceEndPointFilter();
    // The delegate is initialised with the same filter config as this filter.
    w3cStaticResourceEndPointFilter.initConfig(iFilterConfig);

  }

  /**
   * Claims only non-directory URIs whose object name ends in ".nsp", compared with case. For those
   * it also records whether the path really exists, as the execution target flag. Example:
   * "/a/b.nsp" returns true, while "/a/" and "/a/b.html" return false and leave the URI untouched.
   */
  public boolean processRequestUri(WebUri reqWebUri) {
    // HTTP 요청 (혹은 포워드 요청) URI에 대한 처리가 현재의 EndPointFilter 가 처리
    // 하면서 작업을 실행 하는 Service 메서드를 호출 하도록 설정된 경우에는 true
    // 를 반환 하고, 그렇지 않은 경우 false 를 반환 합니다.

    boolean fg_uri_matches_exists = false;
    if (reqWebUri.getFg_is_directory() == false) {
      if (reqWebUri.getActual_obj_name().endsWith(".nsp")) {
        fg_uri_matches_exists = true;
        reqWebUri.setFg_execution_target_exists(reqWebUri
            .getFg_path_really_exists());
      }
    }

    return fg_uri_matches_exists;
  }

  /**
   * The chain stops here: filterChain is never called, so no later filter sees a request this
   * filter handles.
   */
  public void handleFilter(IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse, IFilterChain filterChain) {
    // EndPointFilter 객체가 해당 요청을 처리하므로, 필터 처리를 여기서 끝내고
    // service 메서드를 직접 호출해 요청 처리를 마무리 합니다.

    service(iHttpWebletRequest, iHttpWebletResponse);
  }

  // implement IEndPointFilter interface
  public void service(IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse) {

    // 만일 NSP 소스 파일 보기 옵션 모드인 경우, 소스 보기 처리 루틴으로 들어 갑니다.
    // 경로 파라미터가 "true" 가 아니면 요청 속성 값을 확인 합니다.
    boolean fg_server_view_src = false;
    // The path parameter wins. Only when it is not "true" is the request attribute checked, so
    // either one set to "true" turns on source view.
    String server_view_src = iHttpWebletRequest
        .getPathParam("server_view_src");
    if (isSpecified(server_view_src) && server_view_src.equals("true")) {
      fg_server_view_src = true;
    } else {
      server_view_src = (String) iHttpWebletRequest
          .getAttr("Motor.server_view_src");
      if (isSpecified(server_view_src)) {
        if (server_view_src.equals("true")) {
          fg_server_view_src = true;
        }
      }
    }
    // In view-source mode the page itself is never compiled or run. Each branch writes one script
    // body or one error, and the method returns right after.
    if (fg_server_view_src == true) {
      // *****************************************************************
      // JsTag or JavaScriptlet source retrieve process...
      // *****************************************************************
      String jstag_prefix = iHttpWebletRequest.getPathParam("jstag_prefix");
      String jstag_package = iHttpWebletRequest.getPathParam("jstag_package");
      String jstag_name = iHttpWebletRequest.getPathParam("jstag_name");
      String jslet_prefix = iHttpWebletRequest.getPathParam("jslet_prefix");
      String jslet_package = iHttpWebletRequest.getPathParam("jslet_package");
      String jslet_name = iHttpWebletRequest.getPathParam("jslet_name");

      String jsfilter_prefix = iHttpWebletRequest
          .getPathParam("jsfilter_prefix");
      String jsfilter_package = iHttpWebletRequest
          .getPathParam("jsfilter_package");
      String jsfilter_name = iHttpWebletRequest.getPathParam("jsfilter_name");

      String jslib_src = iHttpWebletRequest.getPathParam("jslib_src");
      // The context's fg_disallow_view_src refuses every source, as it does for the page itself.
      if (weppliContextCore.isDisallowViewSource() == true) {
        iHttpWebletResponse.sendError(403, "Server view source disallowed.");
      } else if ((isSpecified(jstag_prefix) == true)
          && (isSpecified(jstag_name) == true)) {
        // Tags are tried first. Prefix and name are both required, while the package may be
        // absent. A null lookup result means no such tag and gives a 404.
        String jstag_script = weppliContextCore.getScriptForJsTag(jstag_prefix,
            jstag_package, jstag_name);
        if (jstag_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jstag_script);
        } else {
          String error_msg = null;
          if (isSpecified(jstag_package) == true) {
            // Every request-supplied value is HTML-escaped before it goes into the error page. The
            // angle brackets are written as entities so the tag form shows as text.
            error_msg = "JsTag not found: &lt;" + GenUtils.escapeHtml(jstag_prefix) + ":"
                + GenUtils.escapeHtml(jstag_name) + " tag_package=\"" + GenUtils.escapeHtml(jstag_package) + "\"&gt;";
          } else {
            error_msg = "Js Tag not found: &lt;" + GenUtils.escapeHtml(jstag_prefix) + ":"
                + GenUtils.escapeHtml(jstag_name) + "&gt;";
          }
          iHttpWebletResponse.sendError(404, error_msg);
        }
      } else if ((isSpecified(jslet_prefix) == true)
          && (isSpecified(jslet_name) == true)) {
        // Reached only when no complete tag triple was given. The same lookup rule applies: prefix
        // and name required, package optional.
        String jslet_script = weppliContextCore.getScriptForJavaScriptlet(
            jslet_prefix, jslet_package, jslet_name);
        if (jslet_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jslet_script);
        } else {
          String error_msg = null;
          if (isSpecified(jslet_package) == true) {
            error_msg = "JavaScriptlet not found: jslet_prefix=" + GenUtils.escapeHtml(jslet_prefix)
                + " jslet_package=" + GenUtils.escapeHtml(jslet_package) + " jslet_name="
                + GenUtils.escapeHtml(jslet_name);
          } else {
            error_msg = "JavaScriptlet not found: jslet_prefix=" + GenUtils.escapeHtml(jslet_prefix)
                + " jslet_name=" + GenUtils.escapeHtml(jslet_name);
          }
          iHttpWebletResponse.sendError(404, error_msg);
        }
      } else if ((isSpecified(jsfilter_prefix) == true)
          && (isSpecified(jsfilter_name) == true)) {
        // Checked after tags and scriptlets, so a request naming several kinds gets the first one
        // in that order.
        String jsfilter_script = weppliContextCore.getScriptForJsFilter(
            jsfilter_prefix, jsfilter_package, jsfilter_name);
        if (jsfilter_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jsfilter_script);
        } else {
          String error_msg = null;
          if (isSpecified(jsfilter_package) == true) {
            error_msg = "JsFilter not found: jsfilter_prefix=" + GenUtils.escapeHtml(jsfilter_prefix)
                + " jsfilter_package=" + GenUtils.escapeHtml(jsfilter_package)
                + " jsfilter_name=" +  GenUtils.escapeHtml(jsfilter_name);
          } else {
            error_msg = "JsFilter not found: jsfilter_prefix=" + GenUtils.escapeHtml(jsfilter_prefix)
              + " jsfilter_name=" + GenUtils.escapeHtml(jsfilter_name);
          }
          iHttpWebletResponse.sendError(404, error_msg);
        }
      } else if (isSpecified(jslib_src) == true) {
        // Libraries are looked up by their source name alone; a null result gives a 404 with the
        // escaped name.
        String jslib_script = weppliContextCore.getScriptForJsLib(jslib_src);
        if (jslib_script != null) {
          iHttpWebletResponse.getBodyWriter().write(jslib_script);
        } else {
          String error_msg = null;
          if (isSpecified(jslet_package) == true) {
            error_msg = "JsLib not found: jslib_src=" + GenUtils.escapeHtml(jslib_src);
          } else {
            error_msg = "JsLib not found: jslib_src=" + GenUtils.escapeHtml(jslib_src);
          }
          iHttpWebletResponse.sendError(404, error_msg);
        }
      } else {
        // 위의 경우로 접근한 것이 아니면, W3C 정적 자원으로 접근한 것이 있을 수 있기
        // 때문에, W3cStaticResourceEndPointFilter 의 service 메서드로 그 처리를
        // 넘깁니다.
        w3cStaticResourceEndPointFilter.service(iHttpWebletRequest,
            iHttpWebletResponse);
      } // end if : javascriptlet source...
      return;
    } // end if : server_view_src

    // ***********************************************************************
    // 웹리서비스 컨텍스트의 기본 설정값을 참조 하여 응답 객체의 컨텐츠 형식
    // (Content-Type) 을 설정 하고, 만일 해당 설정정보에서 별도의 문자셋(charset)
    // 설정의 있으면, 같은 문자열로 요청 객체의 문자셋과 동기화 합니다.
    // ***********************************************************************
    String content_type = this.weppliContextCore.getDefaultNspContentType();
    // The default type "text/html; charset=ISO-8859-1" (compared without case) leaves the response
    // as it is. Any other default is set on the response. If that default names a charset, the
    // request charset is set to the response charset so both sides use the same encoding.
    if (content_type.equalsIgnoreCase("text/html; charset=ISO-8859-1") == false) {
      iHttpWebletResponse.setContentType(weppliContextCore
          .getDefaultNspContentType());
      if (content_type.toLowerCase().indexOf("charset") != -1) {
        iHttpWebletRequest.setCharset(iHttpWebletResponse.getCharset());
      }
    }

    /*
     * ============================================================ NSP 소스로
     * 생성된 Java 소스가 저장되고, 컴파일 되는 work 디렉토리 는 다음과 같은 규칙으로 정의 된다.
     * 
     * work_dir_path = FileManager.me.getAppHomePathStr()(appHomeStr) +
     * "work/firecat_work/";
     * 
     * nsp_work_dir_full_src_path = work_dir_path +
     * hostname_in_package_name_format + nsp_dir_relative_path +
     * nsp_name.replace('.', '_') + ".java";
     * ============================================================
     */
    String work_dir_path = FileManager.me.getAppHomePathStr();
    // Ensures a trailing slash before the segments are appended. Example: "/opt/app" becomes
    // "/opt/app/work/firecat_work/".
    if (work_dir_path.endsWith("/") == false) {
      work_dir_path += "/";
    }
    // Kept apart because the class loader root is "work/", the parent of "firecat_work", so loaded
    // class names start with "firecat_work.".
    String work_dir_root_path = work_dir_path + "work/";
    work_dir_path += "work/firecat_work/";
    // Lower-cased so the package and the directory derived from the host always match in case.
    String hostname_in_package_name_format = weppliContextCore
        .getHostname_in_package_name_format().toLowerCase();

    // 위의 정보외 요청 처리를 위한 추가 필요 정보를 얻어 냄
    String nsp_path = null;
    String weppli_context_path = null;
    {
      // Forwarded or rewritten requests carry their paths in CGI variables. Only the exact value
      // "true" selects them.
      boolean fg_is_adjusted_request = false;
      String fg_is_adjusted_request_str = iHttpWebletRequest
          .getCgiVar("ADJUSTED_REQUEST");
      if (fg_is_adjusted_request_str != null) {
        if (fg_is_adjusted_request_str.equals("true")) {
          fg_is_adjusted_request = true;
        }
      }
      if (fg_is_adjusted_request == true) {
        // The page path and the context path are taken from the same source, so cutting the
        // context prefix below lines up.
        nsp_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
      } else {
        nsp_path = iHttpWebletRequest.getWebletFullPath();
      }

      if (fg_is_adjusted_request == true) {
        weppli_context_path = iHttpWebletRequest
            .getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
      } else {
        weppli_context_path = iHttpWebletRequest.getWeppliContextPath();
      }
    }

    // Splits at the last slash. For "/ctx/sub/my-page.nsp", nsp_name is "my-page.nsp" and
    // nsp_dir_relative_path is "/ctx/sub/". A path with no slash gives index -1, an empty
    // directory part and the whole path as the name.
    int index_of_last_slash = nsp_path.lastIndexOf('/');
    String nsp_name = nsp_path.substring(index_of_last_slash + 1);
    String nsp_dir_relative_path = nsp_path.substring(0,
        (index_of_last_slash + 1));
    // Slashes become dots: "/ctx/sub/" turns into ".ctx.sub.".
    String nsp_dir_relative_path_in_package_name_format = nsp_dir_relative_path
        .replace('/', '.');
    // Every character other than a letter, digit or underscore becomes an underscore, and a
    // leading digit gets an underscore in front so the result is a legal class name. Examples:
    // "my-page.nsp" gives "my_page_nsp", and "1a.nsp" gives "_1a_nsp".
    String nsp_weblet_name = nsp_name.replaceAll("[^A-Za-z0-9_]", "_").replaceFirst("^([0-9])", "_$1"); // a Java class name
    String src_package_name = "firecat_work." + hostname_in_package_name_format;
    // For a path that starts with a slash the dotted form begins with ".", which joins the host
    // part, and only the trailing dot is cut. Example: host "h" with ".ctx.sub." gives
    // "firecat_work.h.ctx.sub". A page at the root (".") stays "firecat_work.h".
    if (nsp_dir_relative_path_in_package_name_format.equals(".") == false) {
      // 마지막의 '.' 를 잘라 내가 위해서...
      src_package_name += nsp_dir_relative_path_in_package_name_format
          .substring(0,
              (nsp_dir_relative_path_in_package_name_format.length() - 1));
    }
    // 이 디렉토리는 소스 파일과 클래스 파일이 모두 생성되는 디렉토리 이다.
    String nsp_work_dir_path = work_dir_path + hostname_in_package_name_format
        + nsp_dir_relative_path;
    // Source and class share the directory that matches the package. Example:
    // ".../work/firecat_work/h/ctx/sub/my_page_nsp.java".
    String nsp_work_dir_full_src_path = nsp_work_dir_path + nsp_weblet_name
        + ".java";
    // Its existence is checked below so that a recompile is forced when only the source is left.
    String nsp_work_dir_full_class_path = nsp_work_dir_path + nsp_weblet_name + ".class";

    // Debug Info
    AppLogger.out.printlnDebug("work_dir_path: " + work_dir_path);
    // Debug output only; none of these values change here.
    AppLogger.out.printlnDebug("hostname_in_package_name_format: "
        + hostname_in_package_name_format);
    AppLogger.out.printlnDebug("nsp_path: " + nsp_path);
    AppLogger.out.printlnDebug("nsp_name: " + nsp_name);
    AppLogger.out.printlnDebug("nsp_dir_relative_path: "
        + nsp_dir_relative_path);
    AppLogger.out.printlnDebug();
    AppLogger.out.printlnDebug("src_package_name: " + src_package_name);
    AppLogger.out.printlnDebug("nsp_weblet_name: " + nsp_weblet_name);
    AppLogger.out.printlnDebug("nsp_work_dir_path: " + nsp_work_dir_path);
    AppLogger.out.printlnDebug();
    AppLogger.out.printlnDebug("nsp_work_dir_full_src_path: "
        + nsp_work_dir_full_src_path);
    AppLogger.out.printlnDebug("nsp_work_dir_full_class_path: "
        + nsp_work_dir_full_class_path);

    // nsp_path 에서 컨텍스트 경로 부분을 잘라 낸 컨텍스트 상대 경로로 해당 NSP 파일을
    // 찾아 낸다.
    String nsp_context_relative_path = nsp_path.substring(weppli_context_path
        .length());
    // The context path is cut by length, which assumes nsp_path starts with it. "/ctx/sub/p.nsp"
    // with context "/ctx" gives "/sub/p.nsp". With context "/ctx/" it gives "sub/p.nsp", which
    // gets its leading slash here.
    if (GenUtils.strStartsWith(nsp_context_relative_path, "/") == false) {
      // 자원 URL 을 얻기 위해서는 경로가 '/' 로 시작 되어야 한다.
      nsp_context_relative_path = '/' + nsp_context_relative_path;
    }
    // A null URL means the context has no such resource. fg_file_found then stays false, which
    // leads to the 404 branch below.
    URL nspUrl = weppliContextCore.getResourceUrl(nsp_context_relative_path);
    // 에러가 발생하는 경우에도 에러에 대한 처리 정보를 출력하기 위해서 nsp_virtual_path
    // 변수는 try~catch 블럭 전체에서 유지 되어야 한다.
    String nsp_virtual_path = "";
    // Compile, load and page errors are sorted by type in the catch clauses. A rethrow inside one
    // handler leaves the method and is not caught again by the final Exception clause.
    try {
      boolean fg_file_found = false;
      boolean fg_do_compile = false;
      File nspWorkClassPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_class_path);
      if (nspUrl != null) {
        nsp_virtual_path = nspUrl.getPath();
        File nspPath = FileManager.me
            .createFileObjWithRawPathUsingUri(nsp_virtual_path);
        // Only a regular file counts. A directory or a missing path leaves fg_file_found false,
        // and nothing is compiled.
        if (nspPath.isFile() == true) {
          File nspWorkSrcPath = FileManager.me
              .createFileObjWithRawPathUsingUri(nsp_work_dir_full_src_path);
          // Example with modification times: page 100, source 200 and class present gives no
          // compile. Page 200 and source 200 compiles, since equal times count as not older. Page
          // 100, source 200 and no class also compiles.
          if (nspWorkSrcPath.exists() == true) {
            // 1. 만일 이미 컴파일 된 애플리케이션의 소스가 있다면
            // (nspWorkSrcPath.exists() == true)
            if (nspPath.lastModified() < nspWorkSrcPath.lastModified()) {
              // 1.1 만일 원본 파일의 수정시간이 이미 컴파일 되어 있는 애플리
              // 케이션의 소스 파일보다 최신이 아니면, 컴파일을 새로 하지 않음.
              // 1.1.1 만일 컴파일 되어있는 클래스 파일이 없는 경우에는 다시 컴파일
              if (nspWorkClassPath.exists() == false) {
                // 1.1.2 클래스 파일이 아예 없으니 갈아 엎어줌
                fg_do_compile = true;
              }
            } else {
              // 1.2 만일 원본 파일의 수정시간이 이미 컴파일 되어 있는 애플리
              // 케이션의 소스 파일보다 최신 이라면, 컴파일을 새로운 소스로
              // 컴파일
              fg_do_compile = true;
            }
          } else {
            // 2. 만일 이미 컴파일 된 애플리케이션의 소스가 없다면, 갈아 엎
            fg_do_compile = true;
          }
          fg_file_found = true;
        } else {
          fg_file_found = false;
        }
      }

      // Compilation runs in the same request before loading. If it fails, the exception leaves
      // doCompile and goes to the catch clauses, so the page is not run.
      if (fg_do_compile == true) {
        // nsp 소스를 해석해서 자바 소스를 생성하고 컴파일 함.
        doCompile(nsp_virtual_path, nsp_weblet_name, work_dir_path,
            hostname_in_package_name_format, nsp_dir_relative_path,
            src_package_name, nsp_work_dir_full_src_path, false);
      }

      if (fg_file_found == true) {
        // **********************************************************
        // OK NSP source file has been found!!
        // **********************************************************
        // 요청 마다 새 URLClassLoader 를 만들어서 work 디렉토리를 클래스 패스로
        // 잡아주고, 그 경로로 부터 컴파일된 NSP 클래스를 읽어 들인다.
        String load_class_name = src_package_name + "."
            + nsp_weblet_name;
        URL[] url_arr = new URL[1];

        // 클래스 로딩 경로는 FileManager 를 경유하여 만든다.
        URI tempUri = FileManager.me.createUriObj(work_dir_root_path);
        // The loader root is the work directory itself, so a name such as
        // "firecat_work.h.ctx.sub.my_page_nsp" resolves to the matching file path beneath it.
        url_arr[0] = new URL("file", "", tempUri.toString());
        AppLogger.out.printlnDebug("url_arr[0]: " + url_arr[0]);
        // The context class loader is the parent, so classes the page uses from the application
        // resolve there. Because each request builds a new loader, a recompiled class is used on
        // the next request.
        URLClassLoader urlClassLoader = new URLClassLoader(url_arr,
            weppliContextCore.getClassLoader());
        AppLogger.out.printlnDebug("Using URLClassLoader urlClassLoader.");
        // The class must implement INspPage and have an accessible no-argument constructor.
        // Otherwise the cast or newInstance throws, and the final catch wraps that in
        // WebletRtException.
        INspPage iNspPage = (INspPage) urlClassLoader.loadClass(
            load_class_name).newInstance();
        AppLogger.out.printlnDebug("Just after using URLClassLoader urlClassLoader.");
        // The page gets its config and then its tag manager before handleRequest, so it is fully
        // set up before serving.
        iNspPage.initConfig(new NspConfig(weppliContextCore.getProxy(),
            nsp_name));
        iNspPage.setPageTagManager(weppliContextCore.getWeppliContextTagManager());
        iNspPage.handleRequest(iHttpWebletRequest, iHttpWebletResponse); // NSP
                                            // Servicing....
      } else {
        // ****************************
        // File Not Found....
        // ****************************
        // 파일을 물리적으로 찾지 못한경우, 404 에러를 반환 한다. 에러 처리에 대한
        // 별도의 설정이 있는경우는 그 설정에 대한 처리를 우선 한다.
        String error_404_redirect_url = weppliContextCore
            .getInitAttr("firecat_error_404_redirect_url");
        // A configured redirect URL replaces the 404 page entirely.
        if (isSpecified(error_404_redirect_url)) {
          iHttpWebletResponse.sendRedirect(error_404_redirect_url);
        } else {
          // The content type is set again because the default-type step above may have changed it.
          iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
          iHttpWebletResponse.sendError(
              404,
              "File not found.");
        }
      }
    } catch (WebletRtException wre) {
      // Only an encoding failure at the root gets its own page. Any other weppli exception goes
      // out unchanged.
      Throwable throwable = wre.getRootCause();
      if (throwable instanceof UnsupportedEncodingException) {
        handleUnsupportedEncodingException(
            (UnsupportedEncodingException) throwable, iHttpWebletRequest,
            iHttpWebletResponse, nsp_virtual_path);
      } else {
        throw wre;
      }
    } catch (SrcParseRtException spre) {
      // A parse failure from page generation becomes a page showing the source position.
      handleSrcParseRtException(spre, iHttpWebletRequest, iHttpWebletResponse,
          nsp_virtual_path);
    } catch (ServerScriptRtException ssre) {
      // The script error may sit at the root directly, inside an AJsException, or as a
      // javax.script ScriptException that is wrapped into the same abstract type. Any other root
      // cause is rethrown.
      Throwable throwable = ssre.getRootCause();
      AEcmaScriptException ese = null; // EcmaScriptException 타입의 예외
                        // 객체를 가리킬 변수...
      if (throwable instanceof AEcmaScriptException) {
        ese = (AEcmaScriptException) throwable;
      } else if (throwable instanceof AJsException) {
        ese = ((AJsException) throwable).getOriginatingEcmaScriptException();
      } else if (throwable instanceof ScriptException) {
        ese = new JdkJsEcmaScriptException((ScriptException) throwable);
      }

      if (ese == null) {
        // ServerScriptRtException 내부에 EcmaScriptException 객체가 담긴 경우가 아니면
        // 여기서 처리 하지 않고 다시 던짐.
        throw ssre;
      }

      Throwable originatingThrowable = ese.getOriginatingException();
      // A halt raised by the script is a deliberate stop: nothing is written and the request ends
      // normally.
      if (originatingThrowable instanceof HaltRequestRtException) {
        // 의도적으로 서버 스크립트 과정을 중지한 경우, 에러 처리 없이 그냥
        // 지나 가도록, 이 부분은 비워 두고 있어야 함.
      } else {
        // An encoding failure raised from within the script is reported as an encoding error, not
        // as a script error.
        if (originatingThrowable instanceof WebletRtException) {
          Throwable deepThrowable = ((WebletRtException) originatingThrowable)
              .getRootCause();
          if (deepThrowable instanceof UnsupportedEncodingException) {
            handleUnsupportedEncodingException(
                (UnsupportedEncodingException) deepThrowable,
                iHttpWebletRequest, iHttpWebletResponse, nsp_virtual_path);
          } else {
            handleEcmaScriptException(ese, iHttpWebletRequest,
                iHttpWebletResponse, nsp_virtual_path, nsp_work_dir_full_src_path);
          }
        } else {
          handleEcmaScriptException(ese, iHttpWebletRequest,
              iHttpWebletResponse, nsp_virtual_path, nsp_work_dir_full_src_path);
        }
      }

    } catch (Exception e) {
      // Checked exceptions from compilation, class loading and reflection are wrapped in the
      // runtime type, so service declares none.
      throw new WebletRtException(e);
    }
  }

  /**
   * Builds a 500 page whose only detail is the escaped exception message.
   */
  private void handleUnsupportedEncodingException(
      UnsupportedEncodingException uee, IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse, String nsp_virtual_path) {
    String exception_msg = "<h2>Server Script Encoding Exception:</h2><hr />";
    exception_msg += ("Bad Encoding: "
        + GenUtils.escapeHtml(uee.getMessage()) + "<br />");
    iHttpWebletResponse.sendError(500,
        exception_msg);
  }

  /**
   * Builds a 500 page from the file, line and column the exception carries. It also appends up to
   * 32 characters of that source line, starting at the column and read in the response charset.
   */
  private void handleSrcParseRtException(SrcParseRtException spre,
      IHttpWebletRequest iHttpWebletRequest,
      IHttpWebletResponse iHttpWebletResponse, String nsp_virtual_path) {
    // 소스 문법 체크 과정에서 발생한 예외의 위치 정보와 해당 라인의 일부를
    // 에러 메시지로 출력 한다.

    String exception_msg = "<h2>Server Script Parse Exception:</h2><hr />";
    exception_msg += ("From file: " + GenUtils.escapeHtml(spre.getSrc_name()) + "<br />");
    exception_msg += ("Around line number: " + spre.getSrc_line() + "<br />");
    exception_msg += ("Near char number: " + spre.getSrc_col() + "<br />");
    exception_msg += ("Exception Msg: " + GenUtils.escapeHtml(spre.getSimpleMessage()) + "<br />");
    // A failure while reading the fragment is swallowed, so the position report still goes out,
    // just without the fragment.
    try {
      String line_frag = readLineFragment(spre.getSrc_name(), spre.getSrc_line(),
          spre.getSrc_col(), 32, iHttpWebletResponse.getCharset());
      exception_msg += ("<hr />Line Fragment:<br />" + GenUtils
          .escapeHtml(line_frag));
    } catch (Exception e) {
    }
    iHttpWebletResponse.sendError(500,
        exception_msg);
  }

  /**
   * Maps a script error back to the page source. The generated Java has a start-marker line, and
   * the script lines after it end in " // ln=[..] char=[..] file=[..]" debug comments holding the
   * original position. The engine's line number counts from the marker, so the method skips that
   * many lines and parses the debug comment on the line it lands on.
   */
  private void handleEcmaScriptException(AEcmaScriptException ese,
                     IHttpWebletRequest iHttpWebletRequest,
                     IHttpWebletResponse iHttpWebletResponse,
                     String nsp_virtual_path,
                     String nsp_work_dir_full_src_path) {
    String exception_msg = "<h2>Server Script Exception:</h2><hr />";
    int exception_line_number = ese.getLineNumber();
    // These strings must match what the generator writes into the Java source. If they differ, no
    // line matches and the report keeps only its heading.
    String server_script_start_marker = " // SERVER_SCRIPT_START_MARKER";
    String debug_info_start_marker = " // ln=[";
    String line_number_start_marker = "ln=[";
    String line_number_end_marker = "]";
    String char_number_start_marker = "char=[";
    String char_number_end_marker = "]";
    String file_name_start_marker = "file=[";
    String file_name_end_marker = "]";
    try {
      // 생성된 자바 소스 파일을 열어서 서버 스크립트 시작 마커 이후의 예외 발생
      // 라인을 찾고, 그 라인의 디버그 정보 (ln, char, file) 로 원시 소스의 위치를
      // 알아 낸다.
      LineNumberReader nsp_work_dir_full_src_pathFileReader = new LineNumberReader(
          new FileReader(nsp_work_dir_full_src_path));
      try {
      String curr_line_str = null;
      boolean fg_error_line_found = false;
      // The loop stops once a marker line has been handled. With no marker, the whole file is read
      // and the page carries only the heading.
      while ((fg_error_line_found == false)
          && (curr_line_str = nsp_work_dir_full_src_pathFileReader.readLine()) != null) {
        if (curr_line_str.indexOf(server_script_start_marker) != -1) {
          // ecmascript 엔진에서 넘어오는 에러 라인 정보는 생성된 자바 소스의 스크립트
          // 시작 마커로 부터의 상대 위치 이므로, 그 만큼 라인을 읽어 나간다.
          if (exception_line_number != -1) { // 만일, 예외가 발생한 라인
                            // 정보가 없으면 그냥 무시
            for (int i = 0; i < exception_line_number; i++) {
              // Example: line number 3 steps three lines past the marker, onto the third script
              // line. If stepping runs past the end of the file, curr_line_str becomes null, and
              // the NullPointerException handler below logs it.
              curr_line_str = nsp_work_dir_full_src_pathFileReader
                  .readLine();
            }
          } else {
            AppLogger.out.printlnDebug("exception_line_number: " + exception_line_number);
            AppLogger.out.printlnDebug("ecmaScriptException message: " + ese.getMessage());
            AppLogger.out.printDebug(ese);
          }
          AppLogger.out.printlnDebug("curr_line_str: " + curr_line_str);
          // lastIndexOf picks the final debug comment on the line, so script text with the same
          // characters earlier is skipped. Example: "x(); // ln=[12] char=[5] file=[/p.nsp]"
          // yields "12", "5" and "/p.nsp". A missing marker throws an index error, which is caught
          // below.
          int debug_info_start_index = curr_line_str.lastIndexOf(debug_info_start_marker);
          String debug_info_str = curr_line_str.substring(debug_info_start_index);
          int line_number_start_index = debug_info_str.indexOf(line_number_start_marker)
              + line_number_start_marker.length();
          int line_number_end_index = debug_info_str.indexOf(line_number_end_marker,
              line_number_start_index);
          String line_number_str = debug_info_str.substring(
              line_number_start_index, line_number_end_index);
          int char_number_start_index = debug_info_str
              .indexOf(char_number_start_marker) + char_number_start_marker.length();
          int char_number_end_index = debug_info_str.indexOf(
              char_number_end_marker, char_number_start_index);
          String char_number_str = debug_info_str.substring(
              char_number_start_index, char_number_end_index);
          int file_name_start_index = debug_info_str.indexOf(file_name_start_marker)
              + file_name_start_marker.length();
          int file_name_end_index = debug_info_str.indexOf(file_name_end_marker,
              file_name_start_index);
          String file_name_str = debug_info_str.substring(file_name_start_index,
              file_name_end_index);
          exception_msg += ("From file: " + GenUtils.escapeHtml(file_name_str) + "<br />");
          exception_msg += ("Around line number: " + line_number_str + "<br />");
          exception_msg += ("Near char number: " + char_number_str + "<br />");
          
          // 에러 객체의 Throwable 획득
          Throwable originatingThrowable = ese.getOriginatingException();
          // The originating Java throwable's class and message are preferred. Without one, the
          // script exception's short message is shown under a fixed class label.
          if (originatingThrowable != null) {
            exception_msg += ("Exception Class: "
                + GenUtils.escapeHtml(originatingThrowable.toString()) + "<br />");
            exception_msg += ("<hr />Exception Msg: "
                + GenUtils.escapeHtml(originatingThrowable.getMessage()) + "<br />");
            AppLogger.out.printDebug(originatingThrowable);
          } else {
            exception_msg += ("Exception Class: " + "FESI.Exceptions.EcmaScriptException<br />");
            exception_msg += ("<hr />Exception Msg: "
                              + GenUtils.escapeHtml(ese.getSimpleMessage()) + "<br />");
            AppLogger.out.printDebug(ese);
          }
          // Fragment read failures are ignored so the location lines still reach the client.
          try {
            String line_frag = readLineFragment(file_name_str,
                Integer.parseInt(line_number_str), Integer
                    .parseInt(char_number_str), 32, iHttpWebletResponse
                    .getCharset());
            exception_msg += ("<hr />Line Fragment:<br />" + GenUtils
                .escapeHtml(line_frag));
          } catch (Exception e) {
          }
          
          // 에러 객체의 Throwable RootCause 획득
          Throwable rootCause = unwrapException(originatingThrowable);
          // unwrapException returns null for a null input, which fails the instanceof test. So the
          // tag line is added only when the deepest cause is a tag exception.
          if (rootCause instanceof RhinoJsTagScriptException) {
            RhinoJsTagScriptException rootException = (RhinoJsTagScriptException) rootCause;
            exception_msg += ("<hr />Error in tag &lt;"
                + rootException.getFullTagName() + "&gt; at line number: "
                + rootException.getLineNumber() + "<br />");
          }
          fg_error_line_found = true;
        } // End if : server_script_start_marker
      } // End while : found Java-Script Line?
      } finally {
        // The reader is closed on every path, including the index and null errors that are caught
        // further out.
        nsp_work_dir_full_src_pathFileReader.close();
      }
    } catch (FileNotFoundException fnfe) {
      // Missing or unreadable generated source does not become a page here. It leaves as a weppli
      // exception, and no 500 is sent by this method.
      throw new WebletRtException(fnfe);
    } catch (IOException ioe) {
      throw new WebletRtException(ioe);
    } catch (IndexOutOfBoundsException | NullPointerException ioobe) {
      // 디버그 정보로 부터 원시 소스 라인 정보를 읽어 내는 과정에서 발생한 예외는
      // 로그만 남긴다.
      AppLogger.out.printlnDebug("exception_line_number: "
          + exception_line_number);
      AppLogger.out.printlnDebug("ecmaScriptException message: "
          + ese.getMessage());
      AppLogger.out.printDebug(ese);
    }
    // Reached whenever nothing was thrown, so a marker parse failure still yields a 500 with
    // whatever was gathered before it.
    iHttpWebletResponse.sendError(500,
        exception_msg);
  }

  /**
   * Peels wrapper layers recursively until it reaches a throwable that none of the four wrapper
   * types matches. A wrapper whose inner cause is null is returned itself. Example: a
   * WrappedException around a ServerScriptRtException around an IOException returns the
   * IOException.
   */
  public Throwable unwrapException(Throwable ex) {
    Throwable ret_ex = null;
    if (ex instanceof WrappedException) {
      ret_ex = ((WrappedException) ex).getCause();
    } else if (ex instanceof ServerScriptRtException) {
      ret_ex = ((ServerScriptRtException) ex).getRootCause();
    } else if (ex instanceof RhinoEcmaScriptException) {
      ret_ex = ((RhinoEcmaScriptException) ex).getOriginatingException();
    } else if (ex instanceof JdkJsEcmaScriptException) {
      ret_ex = ((JdkJsEcmaScriptException) ex).getOriginatingException();
    }
    
    if (ret_ex != null) {
      ret_ex = unwrapException(ret_ex);
    } else {
      ret_ex = ex;
    }
    return ret_ex;
  }

  /**
   * Reads line_number lines, so lines count from 1, and columns also count from 1. Example: column
   * 5 with limit 32 takes index 4 to the end of a 20-character line, and indices 4 to 35 of a
   * 50-character line. A file with fewer lines gives null. A column below 1, or more than one past
   * the line end, throws, and both callers swallow that.
   */
  private String readLineFragment(String file_src, int line_number,
      int char_number, int char_limit, String src_encoding_charset) {
    // 소스 파일의 지정된 라인에서 char_number 위치 (첫번째 캐릭터가 1) 부터
    // 최대 char_limit 개의 문자를 읽어 낸다. char_limit 이 -1 이면 라인 끝까지.
    String ret_str = null;
    try {
      // The file path goes through FileManager like the other paths here. The stream is closed in
      // finally whether reading succeeds or throws.
      FileInputStream fileInputStream = new FileInputStream(FileManager.me
          .createFileObjWithRawPathUsingUri(file_src));
      try {
      // An unknown charset name throws UnsupportedEncodingException, which is an IOException and
      // is wrapped like the other read errors.
      InputStreamReader inputStreamReader = new InputStreamReader(
          fileInputStream, src_encoding_charset);
      LineNumberReader src_FileReader = new LineNumberReader(
          inputStreamReader);
      String curr_line_str = null;
      for (int i = 0; i < line_number; i++) {
        curr_line_str = src_FileReader.readLine();
        if (curr_line_str == null) {
          break;
        }
      }
      if (curr_line_str != null) {
        int read_start_index = char_number - 1;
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
      }
      } finally {
        fileInputStream.close();
      }
    } catch (FileNotFoundException fnfe) {
      throw new WebletRtException(fnfe);
    } catch (IOException ioe) {
      throw new WebletRtException(ioe);
    }
    return ret_str;
  }

  /**
   * Runs in two steps, in order. RhinoNspCompiler first generates the Java source for the page in
   * the work tree. Then an external compiler process builds the class next to it, with a class
   * path made from this process's class path and the shared jars.
   */
  private void doCompile(String nsp_virtual_path, String nsp_weblet_name,
      String work_dir_path, String hostname_in_package_name_format,
      String nsp_dir_relative_path, String src_package_name,
      String nsp_work_dir_full_src_path, boolean fg_do_compile_script)
      throws InterruptedException, IOException {
    // ****************************************
    // Do NSP compilation here...
    // ****************************************
    String context_dir_unresolved_real_path = weppliContextCore
        .getUnresolvedRealPath("/");
    String motor_class_path = System.getProperty("java.class.path");
    // Only the jikes command line includes this runtime jar path.
    String rt_class_path = System.getProperty("java.home") + "/lib/rt.jar";
    String weppli_share_class_path = null;

    String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
    if (weppli_share_lib_dir_path.endsWith("/") == false) {
      weppli_share_lib_dir_path += "/";
    }
    weppli_share_lib_dir_path += "sys/lib/WEPPLI_SHARE/";
    // Jars are joined with ':' in the order returned. With no jars the variable stays null and
    // appears as the text "null" in the jikes command.
    String weppli_share_repository_lib_path_arr[] = RepositoryFactory
        .getJarPathsFromDir(null, weppli_share_lib_dir_path, true);
    int weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length;
    for (int i = 0; i < weppli_share_repository_lib_repository_count; i++) {
      if (i == 0) {
        weppli_share_class_path = weppli_share_repository_lib_path_arr[i];
      } else {
        weppli_share_class_path += (":" + weppli_share_repository_lib_path_arr[i]);
      }
    }

    // Source generation runs first; the compile command below reads nsp_work_dir_full_src_path.
    RhinoNspCompiler.compile(context_dir_unresolved_real_path,
        nsp_virtual_path, nsp_weblet_name, work_dir_path,
        hostname_in_package_name_format, nsp_dir_relative_path,
        src_package_name, fg_do_compile_script);

    String compilation_cmd = "";
    // Compared without case. The javac command is built by FileManager from the jdk.home property,
    // or from java.home plus "/" when that property is absent.
    if (src_compiler.equalsIgnoreCase("jikes")) {
      compilation_cmd = "jikes +E -classpath " + rt_class_path + ":"
          + motor_class_path + ":" + weppli_share_class_path + " "
          + nsp_work_dir_full_src_path;
    } else if (src_compiler.equalsIgnoreCase("javac")) {
      String compilation_classpath_arr[] = {motor_class_path, weppli_share_class_path};
      compilation_cmd = FileManager.me.getJavacCompilationCmd(
          (System.getProperty("jdk.home", System.getProperty("java.home") + "/") + "bin/javac"),
          compilation_classpath_arr, nsp_work_dir_full_src_path);
    } else {
      throw new WebletRtException("Unknow src compiler: " + src_compiler);
    }

    // Debug Info
    AppLogger.out.printlnDebug("compilation_cmd: " + compilation_cmd);

    // exec with a single string splits the command at whitespace, so every path in it must be free
    // of spaces.
    Process compilationProcess = Runtime.getRuntime().exec(compilation_cmd);
    // Both output streams are drained on their own threads so the child cannot stall on a full
    // pipe. Joining them after waitFor ensures the output is fully consumed before the exit code
    // is checked.
    Thread outDrainer = drainStream(compilationProcess.getInputStream());
    Thread errDrainer = drainStream(compilationProcess.getErrorStream());
    int exit_value = compilationProcess.waitFor();
    outDrainer.join();
    errDrainer.join();
    // Only the exit code decides success. Compiler messages are discarded, so the error names just
    // the source file.
    if (exit_value != 0) {
      throw new WebletRtException("NSP compilation failed: " + nsp_work_dir_full_src_path);
    }
  }

  /**
   * Reads and discards the stream until its end, then closes it; read or close errors end the
   * thread quietly. The thread is a daemon, so a child that never closes its pipe cannot keep the
   * JVM alive.
   */
  private static Thread drainStream(final InputStream in) {
    Thread t = new Thread() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          while (in.read(buf) != -1) {
          }
        } catch (IOException ioe) {
        } finally {
          try {
            in.close();
          } catch (IOException ioe) {
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return t;
  }

  // implement IEndPointFilter interface
  public void destroy() {
  }

  /**
   * Treats null, the empty string and the literal text "null" as unspecified. Everything else
   * counts as given, including whitespace-only text.
   */
  public boolean isSpecified(String str) {
    boolean result = false;
    if (str == null || str.equals("") || str.equals("null") == true) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }
}
