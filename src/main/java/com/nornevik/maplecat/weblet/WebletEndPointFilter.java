package com.nornevik.maplecat.weblet;

import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.javascriptlet.JavaScriptletEndPointFilter;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IRequestDispatcher;

/**
 * End-point filter for the weppli's mapped weblets (Weblet/WebletMap, FwdMapper) and pagelets
 * (Pagelet/PageletMap): it claims a URI whose context-relative path a WebletMap or PageletMap
 * pattern matches. A weblet answers the request itself; a pagelet's URI path gets the request
 * forwarded to it. Weblet maps are asked before pagelet maps.
 */
public class WebletEndPointFilter implements IEndPointFilter {
  private WeppliContextCore weppliContextCore = null;

  @Override
  public void initConfig(IFilterConfig iFilterConfig) {
    weppliContextCore = (WeppliContextCore) iFilterConfig.getContext();
  }

  @Override
  public boolean processRequestUri(WebUri reqWebUri) {
    String map_scan_path = reqWebUri.getMap_scan_path();
    ILoadingMapInfo webletLoadingMapInfo = weppliContextCore.getMappedWebletInfo(map_scan_path);
    if (webletLoadingMapInfo != null) {
      // weblet_full_path and path_info from the map pattern, so the weblet's FilterMaps apply
      JavaScriptletEndPointFilter.adjustRequestUri(reqWebUri, webletLoadingMapInfo);
    }
    boolean fg_mapped = (webletLoadingMapInfo != null)
        || (weppliContextCore.getMappedPageletInfo(map_scan_path) != null);
    if (fg_mapped) {
      reqWebUri.setFg_execution_target_exists(true);
    }
    return fg_mapped;
  }

  @Override
  public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse,
      IFilterChain chain) {
    service(iHttpWebletRequest, iHttpWebletResponse);
  }

  /**
   * The mapping key is the request URI path made relative to the weppli context and without its
   * path parameter ("/app/x;SESSIONID=1" in the context "/app/" gives "/x"), the same map_scan_path
   * processRequestUri was asked with.
   */
  @Override
  public void service(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
    String uri_path = iHttpWebletRequest.getRequestUriPath();
    int path_param_ptr = uri_path.lastIndexOf(';');
    if (path_param_ptr != -1) {
      uri_path = uri_path.substring(0, path_param_ptr);
    }
    String map_scan_path = "/" + uri_path.substring(iHttpWebletRequest.getWeppliContextPath().length());
    if (weppliContextCore.getMappedWebletInfo(map_scan_path) != null) {
      weppliContextCore.getMappedWeblet(map_scan_path).handleRequest(iHttpWebletRequest, iHttpWebletResponse);
      return;
    }
    IRequestDispatcher requestDispatcher = null;
    if (weppliContextCore.getMappedPageletInfo(map_scan_path) != null) {
      requestDispatcher = weppliContextCore.getRequestDispatcher(
          weppliContextCore.getMappedPageletUriPath(map_scan_path));
    }
    if (requestDispatcher == null) {
      iHttpWebletResponse.sendError(404, "Weblet not found for: " + map_scan_path);
      return;
    }
    requestDispatcher.forward(iHttpWebletRequest, iHttpWebletResponse);
  }

  @Override
  public void destroy() {
  }
}
