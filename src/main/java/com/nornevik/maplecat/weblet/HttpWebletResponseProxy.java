/*
 * Every method of the response interface forwards its arguments unchanged to the same method of
 * the single wrapped response and returns that result as is. Nothing is buffered, counted or
 * checked here, so status, headers, commit state and body live only in the wrapped response, and
 * every call sees its current state.
 */
package com.nornevik.maplecat.weblet;

import com.nornevik.weppli.AWebletOutputStream;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebCookie;
import com.nornevik.weppli.WebletOutputWriter;

/**
 * Hands a response core to weblets and scripts through the response interface only, so the
 * core's own public methods stay out of their reach.
 */
public class HttpWebletResponseProxy implements IHttpWebletResponse {
  /**
   * Assigned once in the constructor; a null here makes every call throw a NullPointerException.
   */
  private IHttpWebletResponse wrappedHttpWebletResponse = null;

  public HttpWebletResponseProxy(IHttpWebletResponse wrappedHttpWebletResponse) {
    this.wrappedHttpWebletResponse = wrappedHttpWebletResponse;
  }

  /**
   * The body stream and writer are returned unwrapped, so bytes or text written through them go
   * straight to the wrapped response's own output objects.
   */
  public AWebletOutputStream getBodyOutputStream() {
    return wrappedHttpWebletResponse.getBodyOutputStream();
  }

  public WebletOutputWriter getBodyWriter() {
    return wrappedHttpWebletResponse.getBodyWriter();
  }

  public void addHeader(String header_name, String header_value) {
    wrappedHttpWebletResponse.addHeader(header_name, header_value);
  }

  public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
    wrappedHttpWebletResponse.addHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
  }

  public void addHeaderAsInt(String header_name, int header_value) {
    wrappedHttpWebletResponse.addHeaderAsInt(header_name, header_value);
  }

  public void addWebCookie(WebCookie webCookie) {
    wrappedHttpWebletResponse.addWebCookie(webCookie);
  }

  /**
   * Session info is appended by the wrapped response; the returned URL is its result unchanged.
   */
  public String appendRedirectSessionInfo(String redirect_url) {
    return wrappedHttpWebletResponse.appendRedirectSessionInfo(redirect_url);
  }

  public String appendSessionInfo(String link_url) {
    return wrappedHttpWebletResponse.appendSessionInfo(link_url);
  }

  public boolean containsHeader(String header_name) {
    return wrappedHttpWebletResponse.containsHeader(header_name);
  }

  /**
   * endResponse and flushBuffer act on the wrapped response at once; the proxy has no buffer of
   * its own to empty first.
   */
  public void endResponse() {
    wrappedHttpWebletResponse.endResponse();
  }

  public void flushBuffer() {
    wrappedHttpWebletResponse.flushBuffer();
  }

  public String[] getAllHeadersForName(String header_name) {
    return wrappedHttpWebletResponse.getAllHeadersForName(header_name);
  }

  public int getBufferSize() {
    return wrappedHttpWebletResponse.getBufferSize();
  }

  public String getCharset() {
    return wrappedHttpWebletResponse.getCharset();
  }

  public int getContentLength() {
    return wrappedHttpWebletResponse.getContentLength();
  }

  public String getContentType() {
    return wrappedHttpWebletResponse.getContentType();
  }

  public String getHeader(String header_name) {
    return wrappedHttpWebletResponse.getHeader(header_name);
  }

  public long getHeaderAsDateInMilliSecs(String header_name) {
    return wrappedHttpWebletResponse.getHeaderAsDateInMilliSecs(header_name);
  }

  public int getHeaderAsInt(String header_name) {
    return wrappedHttpWebletResponse.getHeaderAsInt(header_name);
  }

  public String[] getHeaderNames() {
    return wrappedHttpWebletResponse.getHeaderNames();
  }

  public int getStatusCode() {
    return wrappedHttpWebletResponse.getStatusCode();
  }

  public WebCookie[] getWebCookies() {
    return wrappedHttpWebletResponse.getWebCookies();
  }

  /**
   * isCommitted and isCompleted are read live, so they turn true as soon as the wrapped response
   * changes, including through calls made on it directly rather than through this proxy.
   */
  public boolean isCommitted() {
    return wrappedHttpWebletResponse.isCommitted();
  }

  public boolean isCompleted() {
    return wrappedHttpWebletResponse.isCompleted();
  }

  public void removeAllHeadersForName(String header_name) {
    wrappedHttpWebletResponse.removeAllHeadersForName(header_name);
  }

  public void removeHeader(String header_name) {
    wrappedHttpWebletResponse.removeHeader(header_name);
  }

  /**
   * reset and resetBuffer clear only what the wrapped response holds, since the proxy keeps no
   * copy of headers or body.
   */
  public void reset() {
    wrappedHttpWebletResponse.reset();
  }

  public void resetBuffer() {
    wrappedHttpWebletResponse.resetBuffer();
  }

  /**
   * Each sendError overload goes to the matching overload of the wrapped response, so no default
   * message or charset is filled in here.
   */
  public void sendError(int error_code) {
    wrappedHttpWebletResponse.sendError(error_code);
  }

  public void sendError(int error_code, String error_msg) {
    wrappedHttpWebletResponse.sendError(error_code, error_msg);
  }

  public void sendError(int error_code, String error_msg, String charset) {
    wrappedHttpWebletResponse.sendError(error_code, error_msg, charset);
  }

  public void sendRedirect(String redirect_url) {
    wrappedHttpWebletResponse.sendRedirect(redirect_url);
  }

  /**
   * Size limits, and whether a change is still allowed once output has begun, are checked, if at
   * all, by the wrapped response.
   */
  public void setBufferSize(int buff_size) {
    wrappedHttpWebletResponse.setBufferSize(buff_size);
  }

  public void setCharset(String charset) {
    wrappedHttpWebletResponse.setCharset(charset);
  }

  public void setContentLength(int content_length) {
    wrappedHttpWebletResponse.setContentLength(content_length);
  }

  public void setContentType(String content_type) {
    wrappedHttpWebletResponse.setContentType(content_type);
  }

  public void setHeader(String header_name, String header_value) {
    wrappedHttpWebletResponse.setHeader(header_name, header_value);
  }

  public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
    wrappedHttpWebletResponse.setHeaderAsDateInMilliSecs(header_name, header_date_in_ms);
  }

  public void setHeaderAsInt(String header_name, int header_value) {
    wrappedHttpWebletResponse.setHeaderAsInt(header_name, header_value);
  }

  /**
   * The status code is passed through without any range check.
   */
  public void setStatusCode(int status_code) {
    wrappedHttpWebletResponse.setStatusCode(status_code);
  }

  /**
   * The form-URL codec overloads map one to one; the charset used by the one-argument forms is
   * chosen by the wrapped response.
   */
  public String decodeFormUrl(String value) {
    return wrappedHttpWebletResponse.decodeFormUrl(value);
  }

  public String decodeFormUrl(String value, String charset) {
    return wrappedHttpWebletResponse.decodeFormUrl(value, charset);
  }

  public String encodeFormUrl(String value) {
    return wrappedHttpWebletResponse.encodeFormUrl(value);
  }

  public String encodeFormUrl(String value, String charset) {
    return wrappedHttpWebletResponse.encodeFormUrl(value, charset);
  }
}
