/*
 * Each method of the request interface is answered by calling the same method on the one wrapped
 * request, with the same arguments, and returning its result untouched. The proxy keeps no state
 * besides that reference and adds no checks, caching or locking, so every read reflects the
 * wrapped request's state at the moment of the call. Writes such as setAttr or setCharset land on
 * the wrapped request, where the core and any other holder of it see them.
 */
package com.nornevik.maplecat.weblet;

import com.nornevik.weppli.AWebletInputStream;
import com.nornevik.weppli.IHttpSessionContext;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.IUserPrincipal;
import com.nornevik.weppli.WebCookie;
import com.nornevik.weppli.WebLocale;
import com.nornevik.weppli.WebletInputReader;

/**
 * Hands a request core to weblets and scripts through the request interface only, so the
 * core's own public methods stay out of their reach.
 */
public class HttpWebletRequestProxy implements IHttpWebletRequest {
  /**
   * Set once by the constructor and never reassigned; if it is null, every method fails with a
   * NullPointerException on first use.
   */
  private IHttpWebletRequest wrappedHttpWebletRequest = null;

  /**
   * Any implementation of the interface is accepted, including another proxy, since only interface
   * methods are called on it.
   */
  public HttpWebletRequestProxy(IHttpWebletRequest wrappedHttpWebletRequest) {
    this.wrappedHttpWebletRequest = wrappedHttpWebletRequest;
  }

  /**
   * Missing parameters, repeated values and decoding are all decided by the wrapped request; this
   * method returns whatever that yields.
   */
  public String getReqParam(String param_name) {
    return wrappedHttpWebletRequest.getReqParam(param_name);
  }

  public String[] getUniqueReqParamNames() {
    return wrappedHttpWebletRequest.getUniqueReqParamNames();
  }

  public String getPathParam(String param_name) {
    return wrappedHttpWebletRequest.getPathParam(param_name);
  }

  public String getRequestUriPath() {
    return wrappedHttpWebletRequest.getRequestUriPath();
  }

  public String getRequestUrlPath() {
    return wrappedHttpWebletRequest.getRequestUrlPath();
  }

  public IHttpSessionContext getSessionContext() {
    return wrappedHttpWebletRequest.getSessionContext();
  }

  /**
   * The create flag is passed through as given; whether a session comes into being is decided by
   * the wrapped request, and the returned context is not wrapped.
   */
  public IHttpSessionContext getSessionContext(boolean create) {
    return wrappedHttpWebletRequest.getSessionContext(create);
  }

  public String[] getAllHeadersForName(String header_name) {
    return wrappedHttpWebletRequest.getAllHeadersForName(header_name);
  }

  public String[] getAllReqParamValuesForName(String param_name) {
    return wrappedHttpWebletRequest.getAllReqParamValuesForName(param_name);
  }

  /**
   * Attributes live only in the wrapped request, so a value set through this proxy is read back
   * through the core, and the reverse.
   */
  public Object getAttr(String attr_name) {
    return wrappedHttpWebletRequest.getAttr(attr_name);
  }

  public String[] getAttrNames() {
    return wrappedHttpWebletRequest.getAttrNames();
  }

  public String getAuthType() {
    return wrappedHttpWebletRequest.getAuthType();
  }

  /**
   * The stream and the reader are handed out as the wrapped request returns them, not wrapped, so
   * reading through them consumes the wrapped request's body.
   */
  public AWebletInputStream getBodyInputStream() {
    return wrappedHttpWebletRequest.getBodyInputStream();
  }

  public WebletInputReader getBodyReader() {
    return wrappedHttpWebletRequest.getBodyReader();
  }

  public String getCharset() {
    return wrappedHttpWebletRequest.getCharset();
  }

  public int getContentLength() {
    return wrappedHttpWebletRequest.getContentLength();
  }

  public String getContentType() {
    return wrappedHttpWebletRequest.getContentType();
  }

  public String getHeader(String header_name) {
    return wrappedHttpWebletRequest.getHeader(header_name);
  }

  /**
   * Parsing of dates and numbers, and the value given for a missing or malformed header, come from
   * the wrapped request; nothing is converted or defaulted here.
   */
  public long getHeaderAsDateInMilliSecs(String header_name) {
    return wrappedHttpWebletRequest.getHeaderAsDateInMilliSecs(header_name);
  }

  public int getHeaderAsInt(String header_name) {
    return wrappedHttpWebletRequest.getHeaderAsInt(header_name);
  }

  public String[] getHeaderNames() {
    return wrappedHttpWebletRequest.getHeaderNames();
  }

  public String getLocalAddr() {
    return wrappedHttpWebletRequest.getLocalAddr();
  }

  public String getLocalHost() {
    return wrappedHttpWebletRequest.getLocalHost();
  }

  public int getLocalPort() {
    return wrappedHttpWebletRequest.getLocalPort();
  }

  public WebLocale getLocale() {
    return wrappedHttpWebletRequest.getLocale();
  }

  public WebLocale[] getLocales() {
    return wrappedHttpWebletRequest.getLocales();
  }

  public String getPathInfo() {
    return wrappedHttpWebletRequest.getPathInfo();
  }

  public String[] getPathInfoAsStrArr() {
    return wrappedHttpWebletRequest.getPathInfoAsStrArr();
  }

  public String getPathTranslated() {
    return wrappedHttpWebletRequest.getPathTranslated();
  }

  public String getQueryString() {
    return wrappedHttpWebletRequest.getQueryString();
  }

  public String getRawPathInfo() {
    return wrappedHttpWebletRequest.getRawPathInfo();
  }

  public String getRawPathTranslated() {
    return wrappedHttpWebletRequest.getRawPathTranslated();
  }

  public String getRemoteAddr() {
    return wrappedHttpWebletRequest.getRemoteAddr();
  }

  public String getRemoteHost() {
    return wrappedHttpWebletRequest.getRemoteHost();
  }

  public int getRemotePort() {
    return wrappedHttpWebletRequest.getRemotePort();
  }

  public String getRemoteUser() {
    return wrappedHttpWebletRequest.getRemoteUser();
  }

  public IUserPrincipal getRemoteUserPrincipal() {
    return wrappedHttpWebletRequest.getRemoteUserPrincipal();
  }

  public String getReqMethod() {
    return wrappedHttpWebletRequest.getReqMethod();
  }

  /**
   * The dispatcher is returned unwrapped, and any null the wrapped request returns reaches the
   * caller unchanged, so callers must still test for it.
   */
  public IRequestDispatcher getRequestDispatcher(String uri_path) {
    return wrappedHttpWebletRequest.getRequestDispatcher(uri_path);
  }

  public String getRequestedSessionId() {
    return wrappedHttpWebletRequest.getRequestedSessionId();
  }

  public String getServerName() {
    return wrappedHttpWebletRequest.getServerName();
  }

  public int getServerPort() {
    return wrappedHttpWebletRequest.getServerPort();
  }

  public String getServerProtocol() {
    return wrappedHttpWebletRequest.getServerProtocol();
  }

  public String getServerScheme() {
    return wrappedHttpWebletRequest.getServerScheme();
  }

  public WebCookie[] getWebCookies() {
    return wrappedHttpWebletRequest.getWebCookies();
  }

  public String getWebletFullPath() {
    return wrappedHttpWebletRequest.getWebletFullPath();
  }

  public String getWeppliContextPath() {
    return wrappedHttpWebletRequest.getWeppliContextPath();
  }

  public String getWebletDirPathRelativeToWeppliContext() {
    return wrappedHttpWebletRequest.getWebletDirPathRelativeToWeppliContext();
  }

  public String getWebletName() {
    return wrappedHttpWebletRequest.getWebletName();
  }

  /**
   * The session-id flags are each read from the wrapped request on every call, so they follow
   * changes made there after this proxy was built.
   */
  public boolean isRequestedSessionIdFromCookie() {
    return wrappedHttpWebletRequest.isRequestedSessionIdFromCookie();
  }

  public boolean isRequestedSessionIdFromUrl() {
    return wrappedHttpWebletRequest.isRequestedSessionIdFromUrl();
  }

  public boolean isRequestedSessionIdValid() {
    return wrappedHttpWebletRequest.isRequestedSessionIdValid();
  }

  public boolean isSecureConn() {
    return wrappedHttpWebletRequest.isSecureConn();
  }

  /**
   * removeAttr and setAttr change the wrapped request's attributes directly; the proxy keeps no
   * copy of its own.
   */
  public void removeAttr(String attr_name) {
    wrappedHttpWebletRequest.removeAttr(attr_name);
  }

  public void setAttr(String attr_name, Object attr_value) {
    wrappedHttpWebletRequest.setAttr(attr_name, attr_value);
  }

  /**
   * The charset is stored by the wrapped request, so getCharset on this proxy then returns
   * whatever the wrapped request reports.
   */
  public void setCharset(String charset) {
    wrappedHttpWebletRequest.setCharset(charset);
  }

  /**
   * Lookup of the variable, and the value for an unknown name, are left wholly to the wrapped
   * request.
   */
  public String getCgiVar(String var_name) {
    return wrappedHttpWebletRequest.getCgiVar(var_name);
  }
}
