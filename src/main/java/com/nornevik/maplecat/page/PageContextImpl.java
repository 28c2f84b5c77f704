/*
 * Holds the context, request and response given to the constructor and keeps attributes in a map
 * of its own, apart from the request. The four path getters that can be adjusted re-check the
 * ADJUSTED_REQUEST CGI var on every call, so a change to that var takes effect at once. The other
 * request getters pass straight through to the request.
 */
package com.nornevik.maplecat.page;

import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.IPageContext;

import java.util.HashMap;

/**
 * Page scope: its own attribute map, and the context, request and response of the page. When the
 * request is adjusted (CGI var ADJUSTED_REQUEST is "true") the path getters that have an
 * ADJUSTED_* CGI var return it, as the end-point filters do.
 */
public class PageContextImpl implements IPageContext {

  private IWeppliContext weppliContext = null;
  private IHttpWebletRequest request = null;
  private IHttpWebletResponse response = null;
  /**
   * getAttr gives null both for a missing name and for one stored with a null value. getAttrNames
   * lists names in no set order.
   */
  private HashMap<String, Object> attrMap = new HashMap<String, Object>();

  public PageContextImpl(IWeppliContext weppliContext, IHttpWebletRequest request,
      IHttpWebletResponse response) {
    this.weppliContext = weppliContext;
    this.request = request;
    this.response = response;
  }

  public Object getAttr(String name) {
    return attrMap.get(name);
  }

  public String[] getAttrNames() {
    // The array is built on each call, so changing it leaves the map unchanged.
    return attrMap.keySet().toArray(new String[0]);
  }

  public void removeAttr(String name) {
    attrMap.remove(name);
  }

  /**
   * Setting a name that is already present replaces its value.
   */
  public void setAttr(String name, Object value) {
    attrMap.put(name, value);
  }

  public IWeppliContext getWeppliContext() {
    return weppliContext;
  }

  public IHttpWebletRequest getRequest() {
    return request;
  }

  public IHttpWebletResponse getResponse() {
    return response;
  }

  /**
   * Only the exact string "true" counts. "TRUE", any other value or an unset var (null) means the
   * request is not adjusted.
   */
  public boolean isAdjustedRequest() {
    return "true".equals(request.getCgiVar("ADJUSTED_REQUEST"));
  }

  public String getRequestUriPath() {
    // When adjusted, the CGI var is returned as it is, null if it is unset, with no fall back to
    // the request's own path.
    return isAdjustedRequest() ? request.getCgiVar("ADJUSTED_REQUEST_URI_PATH") : request.getRequestUriPath();
  }

  public String getRequestUrlPath() {
    return request.getRequestUrlPath();
  }

  public String getRawPathInfo() {
    return request.getRawPathInfo();
  }

  public String getPathInfo() {
    return isAdjustedRequest() ? request.getCgiVar("ADJUSTED_PATH_INFO") : request.getPathInfo();
  }

  /**
   * This is never adjusted. After an adjustment it can differ from getPathInfo, which then comes
   * from ADJUSTED_PATH_INFO.
   */
  public String[] getPathInfoAsStrArr() {
    return request.getPathInfoAsStrArr();
  }

  public String getQueryString() {
    return request.getQueryString();
  }

  public String getWebletFullPath() {
    return isAdjustedRequest() ? request.getCgiVar("ADJUSTED_WEBLET_FULL_PATH") : request.getWebletFullPath();
  }

  public String getWeppliContextPath() {
    return isAdjustedRequest() ? request.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH") : request.getWeppliContextPath();
  }

  public String getWebletDirPathRelativeToWeppliContext() {
    return request.getWebletDirPathRelativeToWeppliContext();
  }

  public String getWebletName() {
    return request.getWebletName();
  }

  public String getRawPathTranslated() {
    return request.getRawPathTranslated();
  }

  public String getPathTranslated() {
    return request.getPathTranslated();
  }
}
