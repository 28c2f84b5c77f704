/*
 * Builds the HTTP reply for one request and writes it to the server stream through the w3c reply
 * message. init and then configureWithRequest must run before any body write, because commit reads
 * the reply message, the stream and the request. Body bytes from the stream or the writer go
 * through writeBody: they collect in bodyBuffer until it would overflow, and then commit picks the
 * framing, emits status, headers and cookies once, and sends later bytes on. endResponse finishes
 * the reply, either as one final commit or by closing the chunked stream. Headers and cookies
 * changed after the commit never reach the wire.
 */
package com.nornevik.maplecat.http.w3c;

import com.nornevik.maplecat.http.HttpConstants;
import com.nornevik.maplecat.http.util.HttpHelper;
import com.nornevik.maplecat.http.util.ReuseableChunkedOutputStream;
import com.nornevik.weppli.AWebletOutputStream;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebCookie;
import com.nornevik.weppli.WebletIoRtException;
import com.nornevik.weppli.WebletOutputWriter;
import com.nornevik.weppli.WebletRtException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;

import org.w3c.www.http.HttpMessage;
import org.w3c.www.http.HttpReplyMessage;
import org.w3c.www.http.HttpSetCookie;
import org.w3c.www.http.HttpSetCookieList;

/**
 * The response of one HTTP exchange. The body is buffered up to the buffer size. A response that
 * ends within the buffer is sent with Content-Length; a longer one is committed when the buffer
 * overflows and is sent with its Content-Length header if one was set, else chunked (HTTP/1.1)
 * or up to the closing of the connection (HTTP/1.0).
 */
public class W3cFirecatHttpWebletResponseCore implements IHttpWebletResponse, HttpConstants {

	/**
	 * Supplied by init; commit fills in its status, headers and cookies and then emits the headers
	 * to serverOutputStream.
	 */
	private HttpReplyMessage httpResponseMessage = null;
	private OutputStream serverOutputStream = null;
	private W3cFirecatHttpWebletRequestCore requestCore = null;

	/**
	 * Stays true until configureWithRequest; it decides between chunked framing and closing the
	 * connection when the length is unknown.
	 */
	private boolean fg_http11 = true;
	/**
	 * For HEAD the headers are sent, but body bytes are dropped once committed.
	 */
	private boolean fg_head = false;

	private int status_code = 200;
	/**
	 * Header names in lower case mapped to the name as first set and its values.
	 */
	private LinkedHashMap<String, List<String>> headerMap = new LinkedHashMap<String, List<String>>();
	/**
	 * Lower-case name to the spelling from the latest setHeader call. commit and getHeaderNames
	 * read names from here, so every change to headerMap must also be made here.
	 */
	private LinkedHashMap<String, String> headerNameMap = new LinkedHashMap<String, String>();
	/**
	 * Used by getBodyWriter, sendError and the URL codec; setContentType overwrites it when the
	 * type carries a charset parameter.
	 */
	private String charset = DEFAULT_CHARSET;
	private ArrayList<WebCookie> webCookieList = new ArrayList<WebCookie>();

	/**
	 * Most bytes bodyBuffer holds before a commit; in chunked mode it is also the count of
	 * unflushed bytes that triggers a flush.
	 */
	private int buffer_size = WebletOutputWriter.DEFAULT_BUFFER_SIZE;
	private ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

	/**
	 * Set at the start of commit and never cleared; resetBuffer, reset, setBufferSize and
	 * sendError reject or throw once it is set.
	 */
	private boolean fg_committed = false;
	/**
	 * Once set, writes are silently dropped and endResponse and flushBuffer do nothing.
	 */
	private boolean fg_completed = false;
	private boolean fg_persistable = false;
	/**
	 * The stream the body goes to once the headers are sent: the chunked stream or the server
	 * stream.
	 */
	private OutputStream committedBodyStream = null;
	private ReuseableChunkedOutputStream chunkedOutputStream = null;
	/**
	 * Bytes handed to the chunked stream since its last flush.
	 */
	private int unflushed_chunk_len = 0;

	private AWebletOutputStream bodyOutputStream = null;
	private WebletOutputWriter bodyWriter = null;

	public void init(AttrContext p_initAttrContext) {
		httpResponseMessage = (HttpReplyMessage)p_initAttrContext.getAttr("w3cHttpResponseMessage");
		serverOutputStream = (OutputStream)p_initAttrContext.getAttr("serverOutputStream");
	}

	public void configureWithRequest(W3cFirecatHttpWebletRequestCore requestCore) {
		this.requestCore = requestCore;
		requestCore.setResponseCore(this);
		fg_http11 = requestCore.isHttp11();
		fg_head = "HEAD".equalsIgnoreCase(requestCore.getReqMethod());
	}

	/**
	 * True once the reply is framed so that the connection can carry another request.
	 */
	boolean isPersistable() {
		return fg_persistable;
	}

	// ---------------------------------------------------------------------------------- body

	@Override
	public AWebletOutputStream getBodyOutputStream() {
		// Created once, so the writer and direct callers share the same stream and path.
		if (bodyOutputStream == null) {
			bodyOutputStream = new AWebletOutputStream() {
				public void write(int b) {
					// A single byte takes the same buffering path as an array.
					write(new byte[] { (byte)b }, 0, 1);
				}
				public void write(byte[] b_arr, int off, int len) {
					writeBody(b_arr, off, len);
				}
				// Before the commit the bytes stay in the buffer; afterwards they are sent.
				public void flush() {
					if (fg_committed && !fg_completed) flushCommittedBody();
				}
				// Ends the body; the connection stays open.
				public void close() {
					endResponse();
				}
			};
		}
		return bodyOutputStream;
	}

	@Override
	public WebletOutputWriter getBodyWriter() {
		if (bodyWriter == null) {
			// The writer wraps this stream, so its bytes also end up in writeBody. It gets the
			// charset current at the first call.
			bodyWriter = new WebletOutputWriter(getBodyOutputStream(), charset);
		}
		return bodyWriter;
	}

	/**
	 * Example with buffer_size 8192: 8000 bytes buffered plus a write of 192 gives exactly 8192
	 * and stays buffered, while a write of 300 gives 8300, so commit(false) sends the headers and
	 * the 8000 bytes, and the 300 then go to committedBodyStream.
	 */
	private void writeBody(byte[] b_arr, int off, int len) {
		if (fg_completed) return;
		try {
			if (!fg_committed) {
				if (bodyBuffer.size() + len <= buffer_size) {
					bodyBuffer.write(b_arr, off, len);
					return;
				}
				// The current slice is not in the buffer; it is written below through the stream
				// that commit chose.
				commit(false);
			}
			// Before the commit, HEAD bytes are still buffered, so a final commit counts them in
			// Content-Length.
			if (fg_head) return;
			committedBodyStream.write(b_arr, off, len);
			// Only chunked output is flushed by count; plain output is left to the stream until
			// flush or endResponse.
			if (chunkedOutputStream != null) {
				unflushed_chunk_len += len;
				// Example with buffer_size 8192: 5000 then 4000 bytes give 9000, which triggers a
				// flush and sets the count back to 0.
				if (unflushed_chunk_len >= buffer_size) {
					flushCommittedBody();
				}
			}
		} catch (IOException ioe) {
			throw new WebletIoRtException(ioe);
		}
	}

	/**
	 * Shared by writeBody, the stream's flush and flushBuffer; callers check that a commit has
	 * happened, since committedBodyStream is null before it.
	 */
	private void flushCommittedBody() {
		try {
			committedBodyStream.flush();
			unflushed_chunk_len = 0;
		} catch (IOException ioe) {
			throw new WebletIoRtException(ioe);
		}
	}

	/**
	 * Sends the status line and the headers. A final commit (the whole body is in the buffer)
	 * sends Content-Length and the body; otherwise the framing is chosen for the body still to
	 * come, and the buffered part is sent through it.
	 */
	private void commit(boolean fg_final) throws IOException {
		// Set first, so a failure while emitting still leaves the reply committed and it is not
		// sent twice.
		fg_committed = true;

		httpResponseMessage.setStatus(status_code);
		httpResponseMessage.setReason(HttpHelper.getHttpResPhrase(status_code));

		// Keep-alive always also needs the client to have asked for it. For example, an HTTP/1.0
		// reply without Content-Length that overflows the buffer is sent with Connection: close.
		boolean fg_chunked = false;
		if (fg_final) {
			// Written with setHeader so the loop below emits it; it replaces any Content-Length
			// set earlier.
			setHeader("Content-Length", String.valueOf(bodyBuffer.size()));
			fg_persistable = true;
		} else if (containsHeader("Content-Length")) {
			fg_persistable = true;
		} else if (fg_http11) {
			fg_chunked = true;
			fg_persistable = true;
		} else {
			fg_persistable = false;
		}
		fg_persistable = fg_persistable && requestCore.isKeepAliveRequested();

		// Several values for one name are joined, so adding "a" and then "b" emits "a, b".
		for (Map.Entry<String, List<String>> header_entry : headerMap.entrySet()) {
			httpResponseMessage.setValue(headerNameMap.get(header_entry.getKey()),
					String.join(", ", header_entry.getValue()));
		}
		if (fg_chunked) {
			httpResponseMessage.setValue("Transfer-Encoding", "chunked");
		}
		httpResponseMessage.setValue("Connection", fg_persistable ? "keep-alive" : "close");

		if (!webCookieList.isEmpty()) {
			// Cookies already on the message are kept, and these are appended to them.
			HttpSetCookieList httpSetCookieList = httpResponseMessage.getSetCookie();
			if (httpSetCookieList == null) {
				httpSetCookieList = new HttpSetCookieList(new HttpSetCookie[0]);
			}
			for (WebCookie webCookie : webCookieList) {
				HttpSetCookie httpSetCookie = new HttpSetCookie(webCookie.getName(), webCookie.getValue());
				if (webCookie.getDomain() != null) httpSetCookie.setDomain(webCookie.getDomain());
				if (webCookie.getPath() != null) httpSetCookie.setPath(webCookie.getPath());
				// A negative max age leaves the attribute out.
				if (webCookie.getMaxAge() >= 0) httpSetCookie.setMaxAge(webCookie.getMaxAge());
				httpSetCookie.setSecurity(webCookie.isSecure());
				httpSetCookieList.addSetCookie(httpSetCookie);
			}
			httpResponseMessage.setSetCookie(httpSetCookieList);
		}

		// Writes the status line and headers only; the body follows on the same stream.
		httpResponseMessage.emit(serverOutputStream, HttpMessage.EMIT_HEADERS);

		if (fg_chunked) {
			chunkedOutputStream = new ReuseableChunkedOutputStream(serverOutputStream);
			committedBodyStream = chunkedOutputStream;
		} else {
			committedBodyStream = serverOutputStream;
		}
		// The count starts at the buffered size, so these bytes count toward the next chunked
		// flush.
		if (!fg_head) {
			bodyBuffer.writeTo(committedBodyStream);
			unflushed_chunk_len = bodyBuffer.size();
		}
		// Also empties the buffer for HEAD, whose buffered bytes are never sent.
		bodyBuffer.reset();
	}

	/**
	 * Sends what is left of the reply: the whole reply if nothing was committed, else the end of
	 * the chunked body. The server stream is left open for keep-alive.
	 */
	@Override
	public void endResponse() {
		if (fg_completed) return;
		try {
			// Moves characters still held in the writer into the body before the final commit
			// measures its length.
			if (bodyWriter != null) {
				bodyWriter.flush();
			}
			if (!fg_committed) {
				// The whole body is buffered, so it goes out with an exact Content-Length.
				commit(true);
			} else if (chunkedOutputStream != null && !fg_head) {
				// Only the chunked stream is closed to end the body; the server stream stays open.
				chunkedOutputStream.close();
			}
			fg_completed = true;
			serverOutputStream.flush();
		} catch (IOException ioe) {
			// Marked completed even on failure, so a second call does not try to write again.
			fg_completed = true;
			throw new WebletIoRtException(ioe);
		}
	}

	@Override
	public void flushBuffer() {
		// Forces a commit while the body is still small. That commit is not final, so the reply
		// goes chunked or closes the connection unless a Content-Length header was set.
		if (fg_completed) return;
		if (bodyWriter != null) {
			bodyWriter.flush();
		}
		try {
			if (!fg_committed) {
				commit(false);
			}
			flushCommittedBody();
			serverOutputStream.flush();
		} catch (IOException ioe) {
			throw new WebletIoRtException(ioe);
		}
	}

	@Override
	public int getBufferSize() {
		return buffer_size;
	}

	@Override
	public void setBufferSize(int buff_size) {
		// The limit only counts bytes already in bodyBuffer, so it can change until the first byte
		// lands there.
		if (fg_committed || bodyBuffer.size() > 0) {
			throw new IllegalStateException("Buffer size can only be set before the body is written.");
		}
		buffer_size = buff_size;
	}

	@Override
	public void resetBuffer() {
		if (fg_committed) {
			throw new IllegalStateException("Response already committed.");
		}
		if (bodyWriter != null) {
			// Pending writer characters are dropped too, otherwise the next flush would bring them
			// back into the body.
			bodyWriter.resetBuffer();
		}
		bodyBuffer.reset();
	}

	@Override
	public void reset() {
		// Throws like resetBuffer once committed. charset is kept.
		resetBuffer();
		status_code = 200;
		headerMap.clear();
		headerNameMap.clear();
		webCookieList.clear();
	}

	@Override
	public boolean isCommitted() {
		return fg_committed;
	}

	@Override
	public boolean isCompleted() {
		return fg_completed;
	}

	// ---------------------------------------------------------------------------------- status

	@Override
	public int getStatusCode() {
		return status_code;
	}

	@Override
	public void setStatusCode(int status_code) {
		this.status_code = status_code;
	}

	@Override
	public void sendError(int error_code) {
		sendError(error_code, HttpHelper.getHttpResPhrase(error_code));
	}

	@Override
	public void sendError(int error_code, String error_msg) {
		sendError(error_code, error_msg, charset);
	}

	/**
	 * Replaces the body with an HTML page carrying the message (which is HTML already) and ends
	 * the response.
	 */
	@Override
	public void sendError(int error_code, String error_msg, String charset) {
		// Throws once committed, since resetBuffer does. The page goes straight into bodyBuffer
		// without the buffer_size limit, so endResponse sends it whole with Content-Length.
		resetBuffer();
		setStatusCode(error_code);
		// This also makes the argument the response charset through setContentType.
		setContentType("text/html; charset=" + charset);
		String res_phrase = HttpHelper.getHttpResPhrase(error_code);
		// When HttpHelper gives a phrase P for the code, the title is the code, a space and P;
		// with no phrase it is the code alone.
		String title = error_code + ((res_phrase == null) ? "" : " " + res_phrase);
		try {
			bodyBuffer.write(("<html><head><title>" + title + "</title></head><body><h1>" + title
					+ "</h1>" + ((error_msg == null) ? "" : error_msg) + "</body></html>").getBytes(charset));
		} catch (IOException ioe) {
			throw new WebletIoRtException(ioe);
		}
		endResponse();
	}

	/**
	 * Sends a 302 to the URL, made absolute from the request's scheme, host and port, and ends
	 * the response.
	 */
	@Override
	public void sendRedirect(String redirect_url) {
		String location = redirect_url;
		if (redirect_url.indexOf("://") == -1) {
			String request_url = requestCore.getRequestUrlPath();
			if (redirect_url.startsWith("/")) {
				location = request_url.substring(0, request_url.indexOf('/', request_url.indexOf("://") + 3)) + redirect_url;
			} else {
				location = request_url.substring(0, request_url.lastIndexOf('/') + 1) + redirect_url;
			}
		}
		// Throws once committed; the 302 is sent with an empty body and its Content-Length.
		resetBuffer();
		setStatusCode(302);
		setHeader("Location", location);
		endResponse();
	}

	// ---------------------------------------------------------------------------------- entity

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	/**
	 * A charset parameter of the type also becomes the response charset.
	 */
	@Override
	public void setContentType(String content_type) {
		setHeader("Content-Type", content_type);
		// Example: for "text/html; Charset=\"UTF-8\"; x=y" the search is made in lower case but
		// the value is cut from the original, then ended at ';', trimmed and unquoted, giving
		// UTF-8.
		int charset_index = content_type.toLowerCase().indexOf("charset=");
		if (charset_index != -1) {
			String content_type_charset = content_type.substring(charset_index + 8);
			int end_index = content_type_charset.indexOf(';');
			if (end_index != -1) content_type_charset = content_type_charset.substring(0, end_index);
			charset = content_type_charset.trim().replace("\"", "");
		}
	}

	@Override
	public int getContentLength() {
		// Gives -1 when the header is absent; a value that is not a number throws
		// NumberFormatException.
		return getHeaderAsInt("Content-Length");
	}

	@Override
	public void setContentLength(int content_length) {
		setHeaderAsInt("Content-Length", content_length);
	}

	// ---------------------------------------------------------------------------------- headers

	@Override
	public void setHeader(String header_name, String header_value) {
		// Drops every earlier value of the name and keeps this one only.
		List<String> value_list = new ArrayList<String>();
		value_list.add(header_value);
		headerMap.put(header_name.toLowerCase(), value_list);
		headerNameMap.put(header_name.toLowerCase(), header_name);
	}

	@Override
	public void addHeader(String header_name, String header_value) {
		List<String> value_list = headerMap.get(header_name.toLowerCase());
		if (value_list == null) {
			setHeader(header_name, header_value);
		} else {
			// Keeps the spelling from the setHeader call that created the entry.
			value_list.add(header_value);
		}
	}

	@Override
	public void setHeaderAsInt(String header_name, int header_value) {
		setHeader(header_name, String.valueOf(header_value));
	}

	@Override
	public void addHeaderAsInt(String header_name, int header_value) {
		addHeader(header_name, String.valueOf(header_value));
	}

	@Override
	public void setHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		setHeader(header_name, W3cFirecatHttpWebletRequestCore.createHttpDateFormat().format(new Date(header_date_in_ms)));
	}

	@Override
	public void addHeaderAsDateInMilliSecs(String header_name, long header_date_in_ms) {
		addHeader(header_name, W3cFirecatHttpWebletRequestCore.createHttpDateFormat().format(new Date(header_date_in_ms)));
	}

	/**
	 * Removes the first value of the header.
	 */
	@Override
	public void removeHeader(String header_name) {
		List<String> value_list = headerMap.get(header_name.toLowerCase());
		if (value_list != null) {
			// The value list is never empty while stored, because the last removal drops the name
			// from both maps.
			value_list.remove(0);
			if (value_list.isEmpty()) removeAllHeadersForName(header_name);
		}
	}

	@Override
	public void removeAllHeadersForName(String header_name) {
		headerMap.remove(header_name.toLowerCase());
		headerNameMap.remove(header_name.toLowerCase());
	}

	@Override
	public boolean containsHeader(String header_name) {
		return headerMap.containsKey(header_name.toLowerCase());
	}

	@Override
	public String getHeader(String header_name) {
		List<String> value_list = headerMap.get(header_name.toLowerCase());
		// With several values, only the first one is returned.
		return (value_list == null) ? null : value_list.get(0);
	}

	@Override
	public String[] getAllHeadersForName(String header_name) {
		List<String> value_list = headerMap.get(header_name.toLowerCase());
		return (value_list == null) ? new String[0] : value_list.toArray(new String[0]);
	}

	@Override
	public String[] getHeaderNames() {
		return headerNameMap.values().toArray(new String[0]);
	}

	@Override
	public int getHeaderAsInt(String header_name) {
		String value = getHeader(header_name);
		return (value == null) ? -1 : Integer.parseInt(value.trim());
	}

	@Override
	public long getHeaderAsDateInMilliSecs(String header_name) {
		String value = getHeader(header_name);
		// Gives -1 when absent; a value that cannot be parsed is reported as
		// IllegalArgumentException.
		if (value == null) return -1;
		try {
			return W3cFirecatHttpWebletRequestCore.createHttpDateFormat().parse(value).getTime();
		} catch (ParseException pe) {
			throw new IllegalArgumentException("Not a date: " + value);
		}
	}

	// ---------------------------------------------------------------------------------- cookies and session

	@Override
	public void addWebCookie(WebCookie webCookie) {
		webCookieList.add(webCookie);
	}

	@Override
	public WebCookie[] getWebCookies() {
		return webCookieList.toArray(new WebCookie[0]);
	}

	/**
	 * Adds ";SESSIONID=id" to the path of the URL when the request has a session that the client
	 * did not send as a cookie.
	 */
	@Override
	public String appendSessionInfo(String link_url) {
		// Example: "/a/b?x=1#f" with id abc has '?' at 4, so the parameter goes after "/a/b" and
		// the query and fragment follow unchanged.
		String session_id = requestCore.getCurrSession_id();
		if (session_id == null || requestCore.isRequestedSessionIdFromCookie()) {
			return link_url;
		}
		int path_end = link_url.length();
		int query_index = link_url.indexOf('?');
		int fragment_index = link_url.indexOf('#');
		if (query_index != -1) path_end = query_index;
		// A fragment before the query ends the path sooner: in "/p#a?b" the path ends at 2.
		if (fragment_index != -1 && fragment_index < path_end) path_end = fragment_index;
		return link_url.substring(0, path_end) + ";" + SESSION_ID_NAME + "=" + session_id + link_url.substring(path_end);
	}

	@Override
	public String appendRedirectSessionInfo(String redirect_url) {
		// Redirects use the same rule as links.
		return appendSessionInfo(redirect_url);
	}

	// ---------------------------------------------------------------------------------- URL codec

	@Override
	public String encodeFormUrl(String value) {
		// Uses the response charset.
		return encodeFormUrl(value, charset);
	}

	@Override
	public String encodeFormUrl(String value, String charset) {
		try {
			// Form encoding, so a space becomes '+'.
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
	}

	@Override
	public String decodeFormUrl(String value) {
		return decodeFormUrl(value, charset);
	}

	@Override
	public String decodeFormUrl(String value, String charset) {
		try {
			// An unknown charset name is rethrown as the unchecked WebletRtException, like
			// encodeFormUrl does.
			return GenUtils.decodeFormUrl(value, charset);
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
	}
}
