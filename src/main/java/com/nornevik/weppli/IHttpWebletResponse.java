/*
 * Declares how a weblet or filter writes a response: the body as bytes or characters, headers,
 * status, cookies, buffering, errors and redirects, session info in URLs, and form-URL encoding
 * and decoding, with or without an explicit charset.
 */
package com.nornevik.weppli;

/**
 * The response a weblet or filter writes: body, headers, status, cookies and URL codec.
 */
public interface IHttpWebletResponse {
	public AWebletOutputStream getBodyOutputStream();
	public WebletOutputWriter getBodyWriter();
	public void addHeader(String header_name, String header_value);
	/**
	 * Date headers are given in milliseconds as a long, the unit getHeaderAsDateInMilliSecs also
	 * uses.
	 */
	public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms);
	public void addHeaderAsInt(String header_name, int header_value);
	public void addWebCookie(WebCookie webCookie);
	/**
	 * Two session-info appenders are declared, one for redirect URLs and one for links; each
	 * returns a String, and its String argument stays unchanged.
	 */
	public String appendRedirectSessionInfo(String redirect_url);
	public String appendSessionInfo(String link_url);
	public boolean containsHeader(String header_name);
	public void endResponse();
	public void flushBuffer();
	/**
	 * A header name can carry several values, so reads and removals come in single and all-values
	 * forms.
	 */
	public String[] getAllHeadersForName(String header_name);
	public int getBufferSize();
	public String getCharset();
	public int getContentLength();
	public String getContentType();
	public String getHeader(String header_name);
	public long getHeaderAsDateInMilliSecs(String header_name);
	public int getHeaderAsInt(String header_name);
	public String[] getHeaderNames();
	public int getStatusCode();
	public WebCookie[] getWebCookies();
	public boolean isCommitted();
	public boolean isCompleted();
	public void removeAllHeadersForName(String header_name);
	public void removeHeader(String header_name);
	public void reset();
	public void resetBuffer();
	public void sendError(int error_code);
	public void sendError(int error_code, String error_msg);
	public void sendError(int error_code, String error_msg, String charset);
	public void sendRedirect(String redirect_url);
	public void setBufferSize(int buff_size);
	public void setCharset(String charset);
	public void setContentLength(int content_length);
	public void setContentType(String content_type);
	public void setHeader(String header_name, String header_value);
	public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms);
	public void setHeaderAsInt(String header_name, int header_value);
	public void setStatusCode(int status_code);
	public String decodeFormUrl(String value);
	/**
	 * Each codec method has one variant that takes the charset as a String and one that leaves it
	 * out.
	 */
	public String decodeFormUrl(String value, String charset);
	public String encodeFormUrl(String value);
	public String encodeFormUrl(String value, String charset);
}
