/*
 * Declares how a weblet or filter reads one request: parameters, headers, body, paths, session,
 * locales, cookies and both connection ends. The only setters are for the request attribute map
 * and the charset, and no method declares a checked exception.
 */
package com.nornevik.weppli;

/**
 * The request a weblet or filter handles: params, headers, attributes, paths, session and peer.
 */
public interface IHttpWebletRequest {
	public String getReqParam(String param_name);
	public String[] getUniqueReqParamNames();
	public String getPathParam(String param_name);
	public String getRequestUriPath();
	public String getRequestUrlPath();
	public IHttpSessionContext getSessionContext();
	public IHttpSessionContext getSessionContext(boolean create);
	public String[] getAllHeadersForName(String header_name);
	public String[] getAllReqParamValuesForName(String param_name);
	public Object getAttr(String attr_name);
	public String[] getAttrNames();
	public String getAuthType();
	public AWebletInputStream getBodyInputStream();
	/**
	 * getBodyInputStream gives the body as bytes; this gives it as characters through a
	 * BufferedReader subclass, so readLine is available.
	 */
	public WebletInputReader getBodyReader();
	public String getCharset();
	public int getContentLength();
	public String getContentType();
	public String getHeader(String header_name);
	public long getHeaderAsDateInMilliSecs(String header_name);
	/**
	 * Header values typed as int and as a date in milliseconds (a long) sit beside the plain
	 * String form of getHeader.
	 */
	public int getHeaderAsInt(String header_name);
	public String[] getHeaderNames();
	public String getLocalAddr();
	public String getLocalHost();
	public int getLocalPort();
	public WebLocale getLocale();
	/**
	 * Each WebLocale pairs a java.util.Locale with the float quality value it was built with.
	 */
	public WebLocale[] getLocales();
	public String getPathInfo();
	public String[] getPathInfoAsStrArr();
	public String getPathTranslated();
	public String getQueryString();
	public String getRawPathInfo();
	public String getRawPathTranslated();
	public String getRemoteAddr();
	public String getRemoteHost();
	public int getRemotePort();
	public String getRemoteUser();
	public IUserPrincipal getRemoteUserPrincipal();
	public String getReqMethod();
	public IRequestDispatcher getRequestDispatcher(String uri_path);
	public String getRequestedSessionId();
	public String getServerName();
	public int getServerPort();
	public String getServerProtocol();
	public String getServerScheme();
	public WebCookie[] getWebCookies();
	public String getWebletFullPath();
	public String getWeppliContextPath();
	public String getWebletDirPathRelativeToWeppliContext();
	public String getWebletName();
	public boolean isRequestedSessionIdFromCookie();
	public boolean isRequestedSessionIdFromUrl();
	public boolean isRequestedSessionIdValid();
	public boolean isSecureConn();
	public void removeAttr(String attr_name);
	/**
	 * Attributes hold any Object, while parameters and headers come back only as Strings or String
	 * arrays.
	 */
	public void setAttr(String attr_name, Object attr_value);
	public void setCharset(String charset);
	public String getCgiVar(String var_name);
}
