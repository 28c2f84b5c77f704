/*
 * Answers the weblet request API for one parsed HTTP message, taking the connection data, the
 * proxy list and the scheme from the AttrContext given to init and splitting the request target
 * into a WebUri there. init must run first. The response core must be attached before a session is
 * created or persistence is judged, and the weppli context core before path translation, dispatch
 * or any session lookup. The body comes from one lazily chosen stream over the socket input,
 * shared by the weblet stream and reader, the form-parameter parse and the final drain, so
 * whichever reads first consumes the bytes. Parameter maps, the charset and the requested session
 * id are worked out on first use and cached for the rest of the request.
 */
package com.nornevik.maplecat.http.w3c;

import com.nornevik.maplecat.http.HttpConstants;
import com.nornevik.maplecat.http.util.ReuseableChunkedInputStream;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.http.util.WebUtils;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.AWebletInputStream;
import com.nornevik.weppli.IHttpSessionContext;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.IUserPrincipal;
import com.nornevik.weppli.WebCookie;
import com.nornevik.weppli.WebLocale;
import com.nornevik.weppli.WebletInputReader;
import com.nornevik.weppli.WebletIoRtException;
import com.nornevik.weppli.WebletRtException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrVector;

import org.w3c.www.http.ContentLengthInputStream;
import org.w3c.www.http.HeaderDescription;
import org.w3c.www.http.HttpCookie;
import org.w3c.www.http.HttpCookieList;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.HttpRequestTarget;

/**
 * The request of one HTTP exchange, over the message that Jigsaw parsed. Parameters, path
 * parameters and the body are read lazily, in the request charset.
 */
public class W3cFirecatHttpWebletRequestCore implements IHttpWebletRequest, HttpConstants {

	private HttpRequestMessage httpRequestMessage = null;
	private InputStream serverInputStream = null;

	private String connecting_addr = null;
	private String connecting_host = null;
	private int connecting_port = 0;
	private String local_addr = null;
	private int local_port = 0;
	/**
	 * Null or a list of proxy addresses; X-Forwarded-For is used only when the direct peer appears
	 * in it.
	 */
	private StrVector allowedProxies = null;
	/**
	 * init overwrites this with the "req_scheme" attribute, so "http" holds only before init.
	 */
	private String req_scheme = "http";

	private WebUri webUri = null;
	private WeppliContextCore weppliContextCore = null;
	private W3cFirecatHttpWebletResponseCore responseCore = null;

	/**
	 * Null until it is first asked for or set; after that, getCharset returns the stored value
	 * without reading the header again.
	 */
	private String charset = null;

	private AttrContext reqAttrContext = new AttrContext();

	/**
	 * Created once and shared by the weblet stream, the form-parameter parse and the drain in
	 * isPersistableConnection, so bytes read by one are gone for the others.
	 */
	private InputStream bodyInputStream = null;
	private AWebletInputStream webletInputStream = null;
	private WebletInputReader webletInputReader = null;

	/**
	 * Null until first access; each name maps to all its values in arrival order, query values
	 * before body values.
	 */
	private LinkedHashMap<String, List<String>> reqParamMap = null;
	private LinkedHashMap<String, List<String>> pathParamMap = null;

	private IHttpSessionContext httpSessionContext = null;
	/**
	 * Makes the cookie and path-parameter lookup run at most once per request.
	 */
	private boolean fg_session_looked_up = false;
	private String requested_session_id = null;
	private boolean fg_requested_session_id_from_cookie = false;
	private boolean fg_requested_session_id_from_url = false;

	public void init(AttrContext p_initAttrContext) {
		httpRequestMessage = (HttpRequestMessage)p_initAttrContext.getAttr("w3cHttpRequestMessage");
		serverInputStream = (InputStream)p_initAttrContext.getAttr("serverInputStream");
		connecting_addr = (String)p_initAttrContext.getAttr("CONNECTING_ADDR");
		connecting_host = (String)p_initAttrContext.getAttr("CONNECTING_HOST");
		// The port attributes are stored as strings; a missing or non-numeric one makes parseInt
		// throw NumberFormatException.
		connecting_port = Integer.parseInt((String)p_initAttrContext.getAttr("CONNECTING_PORT"));
		local_addr = (String)p_initAttrContext.getAttr("LOCAL_ADDR");
		local_port = Integer.parseInt((String)p_initAttrContext.getAttr("LOCAL_PORT"));
		allowedProxies = (StrVector)p_initAttrContext.getAttr("allowedProxies");
		req_scheme = (String)p_initAttrContext.getAttr("req_scheme");

		// Jigsaw keeps the request target protected (getURL() is null for a parsed request).
		String target = HttpRequestTarget.getTarget(httpRequestMessage);
		// An absolute-form target ("http://host/path") keeps only its path and query.
		int scheme_end = target.indexOf("://");
		if (scheme_end != -1 && !target.startsWith("/")) {
			int path_start = target.indexOf('/', scheme_end + 3);
			target = (path_start == -1) ? "/" : target.substring(path_start);
		}
		// The path, query, path parameters and context paths used below all come from this one
		// WebUri.
		webUri = new WebUri(target);
	}

	/**
	 * Called by the response core when it is configured with this request, so a new session can
	 * set its cookie and the framing of the reply can decide on persistence.
	 */
	void setResponseCore(W3cFirecatHttpWebletResponseCore responseCore) {
		this.responseCore = responseCore;
	}

	public void configureWithWeppliContextCore(WeppliContextCore weppliContextCore) {
		this.weppliContextCore = weppliContextCore;
	}

	public WebUri getWebUri() {
		return webUri;
	}

	public String getNormalized_uri() {
		return webUri.getNormalized_uri();
	}

	/**
	 * True when the client asked for a persistent connection: HTTP/1.1 without "Connection:
	 * close", or HTTP/1.0 with "Connection: keep-alive".
	 */
	boolean isKeepAliveRequested() {
		// Each token of the Connection header is trimmed and compared without case.
		String[] connection_arr = httpRequestMessage.getConnection();
		boolean fg_close = false;
		boolean fg_keep_alive = false;
		if (connection_arr != null) {
			for (int i = 0; i < connection_arr.length; i++) {
				if (connection_arr[i].trim().equalsIgnoreCase("close")) fg_close = true;
				if (connection_arr[i].trim().equalsIgnoreCase("keep-alive")) fg_keep_alive = true;
			}
		}
		// HTTP/1.1 with "Connection: close" gives false; HTTP/1.0 gives true only when
		// "keep-alive" is present.
		if (isHttp11()) {
			return !fg_close;
		}
		return fg_keep_alive;
	}

	boolean isHttp11() {
		// Any major version above 1, such as 2.0, also counts as 1.1 or later here.
		return httpRequestMessage.getMajorVersion() > 1
				|| (httpRequestMessage.getMajorVersion() == 1 && httpRequestMessage.getMinorVersion() >= 1);
	}

	/**
	 * The id of the current session, or null when the request has none.
	 */
	String getCurrSession_id() {
		// Passing false means asking for the id never creates a session or adds a cookie.
		IHttpSessionContext curr_httpSessionContext = getSessionContext(false);
		if (curr_httpSessionContext == null) return null;
		return curr_httpSessionContext.getSessionId();
	}

	/**
	 * True when the connection can take another request: the client wants it, the reply was
	 * framed by length or chunks, and the rest of the request body has been read off.
	 */
	public boolean isPersistableConnection() {
		// These checks come before draining, so a connection that will close anyway does not read
		// the rest of the body.
		if (!isKeepAliveRequested() || responseCore == null || !responseCore.isPersistable()) {
			return false;
		}
		try {
			// Reads and discards the body up to its end, so the next request starts at the right
			// byte; a body already consumed returns -1 at once. On an I/O error or read timeout
			// the stream position is unknown, so the connection is not reused.
			InputStream in = getRawBodyInputStream();
			byte[] skip_arr = new byte[2048];
			while (in.read(skip_arr, 0, skip_arr.length) != -1) {
			}
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------- body

	private InputStream getRawBodyInputStream() {
		if (bodyInputStream == null) {
			// Chunked coding is checked first, so a message that has both chunked coding and
			// Content-Length is read as chunked.
			if (httpRequestMessage.hasTransferEncoding("chunked")) {
				bodyInputStream = new ReuseableChunkedInputStream(serverInputStream);
			} else if (httpRequestMessage.getContentLength() > 0) {
				bodyInputStream = new ContentLengthInputStream(serverInputStream,
						httpRequestMessage.getContentLength());
			} else {
				// A Content-Length of 0 or less means no body; the empty stream keeps reads away
				// from the socket, whose next bytes belong to the next request.
				bodyInputStream = new ByteArrayInputStream(new byte[0]);
			}
		}
		return bodyInputStream;
	}

	@Override
	public AWebletInputStream getBodyInputStream() {
		if (webletInputStream == null) {
			final InputStream in = getRawBodyInputStream();
			// The wrapper forwards straight to the shared raw stream, so bytes a weblet reads here
			// are no longer there for form parameters.
			webletInputStream = new AWebletInputStream() {
				public int read() throws IOException {
					return in.read();
				}
				public int read(byte[] b_arr, int off, int len) throws IOException {
					return in.read(b_arr, off, len);
				}
				public long skip(long n) throws IOException {
					return in.skip(n);
				}
				public int available() throws IOException {
					return in.available();
				}
				// The socket stays open for the next request on the connection.
				public void close() {
				}
			};
		}
		return webletInputStream;
	}

	@Override
	public WebletInputReader getBodyReader() {
		if (webletInputReader == null) {
			try {
				// The reader takes the charset in force at its first creation; a later setCharset
				// does not change an existing reader.
				webletInputReader = new WebletInputReader(new InputStreamReader(getBodyInputStream(), getCharset()));
			} catch (UnsupportedEncodingException uee) {
				throw new WebletRtException(uee);
			}
		}
		return webletInputReader;
	}

	@Override
	public String getCharset() {
		if (charset == null) {
			String content_type_charset = null;
			if (httpRequestMessage.getContentType() != null) {
				// Only the charset parameter of Content-Type is used; with no Content-Type or no
				// parameter, DEFAULT_CHARSET applies.
				content_type_charset = httpRequestMessage.getContentType().getParameterValue("charset");
			}
			charset = (content_type_charset != null) ? content_type_charset : DEFAULT_CHARSET;
		}
		return charset;
	}

	/**
	 * Takes effect on parameters not yet parsed.
	 */
	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public int getContentLength() {
		return httpRequestMessage.getContentLength();
	}

	@Override
	public String getContentType() {
		return httpRequestMessage.getValue("Content-Type");
	}

	// ---------------------------------------------------------------------------------- params

	private void addDecodedParams(LinkedHashMap<String, List<String>> paramMap, String encoded_str) {
		// Pairs split on '&' and then on the first '=': before decoding, "a=1&b&a=2" gives a ->
		// ["1", "2"] and b -> [""]. Empty pieces, such as those from "&&", are skipped.
		if (encoded_str == null || encoded_str.length() == 0) return;
		String[] pair_arr = encoded_str.split("&");
		try {
			for (int i = 0; i < pair_arr.length; i++) {
				if (pair_arr[i].length() == 0) continue;
				int eq_index = pair_arr[i].indexOf('=');
				String name = (eq_index == -1) ? pair_arr[i] : pair_arr[i].substring(0, eq_index);
				String value = (eq_index == -1) ? "" : pair_arr[i].substring(eq_index + 1);
				// Decoding uses the charset at parse time, so setCharset must come before the
				// first parameter access to have an effect.
				name = GenUtils.decodeFormUrl(name, getCharset());
				value = GenUtils.decodeFormUrl(value, getCharset());
				List<String> value_list = paramMap.get(name);
				if (value_list == null) {
					value_list = new ArrayList<String>();
					paramMap.put(name, value_list);
				}
				value_list.add(value);
			}
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
	}

	/**
	 * Query parameters first, then those of an application/x-www-form-urlencoded body.
	 */
	private LinkedHashMap<String, List<String>> getReqParamMap() {
		if (reqParamMap == null) {
			reqParamMap = new LinkedHashMap<String, List<String>>();
			addDecodedParams(reqParamMap, webUri.getQuery_string());
			String content_type = getContentType();
			if (content_type != null
					&& content_type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				// Reading the whole body here consumes it, so a weblet that asks for a parameter
				// first and then reads the body stream gets nothing more, and the reverse also
				// holds.
				try {
					InputStream in = getRawBodyInputStream();
					ByteArrayOutputStream body_out = new ByteArrayOutputStream();
					byte[] buff_arr = new byte[2048];
					int read_count;
					while ((read_count = in.read(buff_arr, 0, buff_arr.length)) != -1) {
						body_out.write(buff_arr, 0, read_count);
					}
					// ISO-8859-1 maps each byte to one char, so the percent-escapes reach the
					// decoder intact and the request charset is applied only when decoding.
					addDecodedParams(reqParamMap, new String(body_out.toByteArray(), StandardCharsets.ISO_8859_1));
				} catch (IOException ioe) {
					throw new WebletIoRtException(ioe);
				}
			}
		}
		return reqParamMap;
	}

	@Override
	public String getReqParam(String param_name) {
		List<String> value_list = getReqParamMap().get(param_name);
		// Returns the first value of a repeated name, and null when the name is absent.
		return (value_list == null) ? null : value_list.get(0);
	}

	@Override
	public String[] getUniqueReqParamNames() {
		return getReqParamMap().keySet().toArray(new String[0]);
	}

	@Override
	public String[] getAllReqParamValuesForName(String param_name) {
		List<String> value_list = getReqParamMap().get(param_name);
		return (value_list == null) ? new String[0] : value_list.toArray(new String[0]);
	}

	/**
	 * Path parameters follow the last ';' of the path, as "name=value&name2=value2".
	 */
	@Override
	public String getPathParam(String param_name) {
		if (pathParamMap == null) {
			pathParamMap = new LinkedHashMap<String, List<String>>();
			// Path parameters are parsed once, on first call, in the charset current at that time.
			addDecodedParams(pathParamMap, webUri.getPath_param_string());
		}
		List<String> value_list = pathParamMap.get(param_name);
		return (value_list == null) ? null : value_list.get(0);
	}

	// ---------------------------------------------------------------------------------- headers

	@Override
	public String getHeader(String header_name) {
		return httpRequestMessage.getValue(header_name);
	}

	@Override
	public String[] getAllHeadersForName(String header_name) {
		// Only the single value getValue returns is given, so the array has at most one element.
		String value = httpRequestMessage.getValue(header_name);
		return (value == null) ? new String[0] : new String[] { value };
	}

	@Override
	public String[] getHeaderNames() {
		ArrayList<String> name_list = new ArrayList<String>();
		Enumeration<?> e = httpRequestMessage.enumerateHeaderDescriptions();
		while (e.hasMoreElements()) {
			name_list.add(((HeaderDescription)e.nextElement()).getName());
		}
		return name_list.toArray(new String[0]);
	}

	@Override
	public int getHeaderAsInt(String header_name) {
		String value = httpRequestMessage.getValue(header_name);
		// Returns -1 for a missing header; a non-numeric value throws NumberFormatException.
		return (value == null) ? -1 : Integer.parseInt(value.trim());
	}

	@Override
	public long getHeaderAsDateInMilliSecs(String header_name) {
		String value = httpRequestMessage.getValue(header_name);
		if (value == null) return -1;
		try {
			// A fresh format on each call shares no parser state between threads; only the RFC
			// 1123 form parses, and any other form throws IllegalArgumentException.
			return createHttpDateFormat().parse(value.trim()).getTime();
		} catch (ParseException pe) {
			throw new IllegalArgumentException("Not a date: " + value);
		}
	}

	/**
	 * The RFC 1123 date format of HTTP headers, in GMT.
	 */
	static SimpleDateFormat createHttpDateFormat() {
		SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return httpDateFormat;
	}

	@Override
	public WebCookie[] getWebCookies() {
		// A request without a Cookie header gives an empty array rather than null.
		HttpCookieList httpCookieList = httpRequestMessage.getCookie();
		if (httpCookieList == null) return new WebCookie[0];
		HttpCookie[] httpCookie_arr = httpCookieList.getCookies();
		WebCookie[] webCookie_arr = new WebCookie[httpCookie_arr.length];
		for (int i = 0; i < httpCookie_arr.length; i++) {
			webCookie_arr[i] = new WebCookie(httpCookie_arr[i].getName(), httpCookie_arr[i].getValue());
			webCookie_arr[i].setDomain(httpCookie_arr[i].getDomain());
			webCookie_arr[i].setPath(httpCookie_arr[i].getPath());
		}
		return webCookie_arr;
	}

	/**
	 * Accept-Language entries, highest quality first; the server's locale when there is none.
	 */
	@Override
	public WebLocale[] getLocales() {
		ArrayList<WebLocale> locale_list = new ArrayList<WebLocale>();
		String accept_language = httpRequestMessage.getValue("Accept-Language");
		if (accept_language != null) {
			String[] entry_arr = accept_language.split(",");
			for (int i = 0; i < entry_arr.length; i++) {
				String[] part_arr = entry_arr[i].trim().split(";");
				// Empty entries and the "*" wildcard produce no locale.
				if (part_arr[0].trim().length() == 0 || part_arr[0].trim().equals("*")) continue;
				float quality = 1.0f;
				for (int j = 1; j < part_arr.length; j++) {
					String part = part_arr[j].trim();
					if (part.startsWith("q=")) {
						try {
							// A malformed q value leaves the quality at 1.0.
							quality = Float.parseFloat(part.substring(2));
						} catch (NumberFormatException nfe) {
						}
					}
				}
				// For "fr;q=0.5, en-US, *" the list becomes en-US (1.0) then fr (0.5), and "*" is
				// dropped.
				locale_list.add(new WebLocale(Locale.forLanguageTag(part_arr[0].trim()), quality));
			}
			// A stable sort keeps the header order among equal qualities.
			locale_list.sort((a, b) -> Float.compare(b.getQuality(), a.getQuality()));
		}
		if (locale_list.isEmpty()) {
			// This guarantees at least one element, so getLocale can always index 0.
			locale_list.add(new WebLocale(Locale.getDefault(), 1.0f));
		}
		return locale_list.toArray(new WebLocale[0]);
	}

	@Override
	public WebLocale getLocale() {
		return getLocales()[0];
	}

	// ---------------------------------------------------------------------------------- authorization

	/**
	 * The user name of a Basic Authorization header, else null.
	 */
	private String getBasicAuthUser() {
		String authorization = httpRequestMessage.getValue("Authorization");
		// The scheme is matched without case. The rest is decoded as Base64, and an invalid value
		// makes the decoder throw IllegalArgumentException.
		if (authorization == null || !authorization.trim().toLowerCase().startsWith("basic ")) return null;
		String user_pass = new String(Base64.getDecoder().decode(authorization.trim().substring(6).trim()),
				StandardCharsets.ISO_8859_1);
		int colon_index = user_pass.indexOf(':');
		// From "user:pass" only "user" is kept; a value with no colon is returned whole.
		return (colon_index == -1) ? user_pass : user_pass.substring(0, colon_index);
	}

	@Override
	public String getAuthType() {
		String authorization = httpRequestMessage.getValue("Authorization");
		if (authorization == null) return null;
		int space_index = authorization.trim().indexOf(' ');
		// Returns the first token of the header, such as "Basic" or "Bearer", or the whole trimmed
		// value when it has no space.
		return (space_index == -1) ? authorization.trim() : authorization.trim().substring(0, space_index);
	}

	@Override
	public String getRemoteUser() {
		return getBasicAuthUser();
	}

	@Override
	public IUserPrincipal getRemoteUserPrincipal() {
		final String user = getBasicAuthUser();
		if (user == null) return null;
		return new IUserPrincipal() {
			public String getName() {
				return user;
			}
		};
	}

	// ---------------------------------------------------------------------------------- addresses

	/**
	 * When the peer is a trusted proxy, the client is the last address of X-Forwarded-For that
	 * is not itself a trusted proxy; the addresses before it are the client's own word.
	 */
	private String getForwardedFor() {
		// The header is ignored unless the direct peer is listed, so a client connecting directly
		// cannot choose its own reported address.
		if (allowedProxies == null || !allowedProxies.contains(connecting_addr)) return null;
		String forwarded_for = httpRequestMessage.getValue("X-Forwarded-For");
		if (forwarded_for == null) return null;
		String[] addr_arr = forwarded_for.split(",");
		int i = addr_arr.length - 1;
		while (i > 0 && allowedProxies.contains(addr_arr[i].trim())) i--;
		return addr_arr[i].trim();
	}

	@Override
	public String getRemoteAddr() {
		String forwarded_for = getForwardedFor();
		return (forwarded_for != null) ? forwarded_for : connecting_addr;
	}

	@Override
	public String getRemoteHost() {
		String forwarded_for = getForwardedFor();
		// Behind a trusted proxy this returns the forwarded address, not a host name.
		return (forwarded_for != null) ? forwarded_for : connecting_host;
	}

	@Override
	public int getRemotePort() {
		// Always the direct peer's port, even when the address comes from X-Forwarded-For.
		return connecting_port;
	}

	@Override
	public String getLocalAddr() {
		return local_addr;
	}

	@Override
	public String getLocalHost() {
		// Returns the local address itself; no name lookup is made.
		return local_addr;
	}

	@Override
	public int getLocalPort() {
		return local_port;
	}

	/**
	 * The host name of the Host header; "" when there is none.
	 */
	@Override
	public String getServerName() {
		String hostname = WebUtils.getHostnameForHost(httpRequestMessage.getHost());
		return (hostname == null) ? "" : hostname;
	}

	@Override
	public int getServerPort() {
		String port_str = WebUtils.getPortForHost(httpRequestMessage.getHost());
		// When the Host value gives no port, the socket's local port is returned.
		if (port_str == null || port_str.length() == 0) return local_port;
		return Integer.parseInt(port_str);
	}

	@Override
	public String getServerProtocol() {
		return httpRequestMessage.getVersion();
	}

	@Override
	public String getServerScheme() {
		return req_scheme;
	}

	@Override
	public boolean isSecureConn() {
		return "https".equals(req_scheme);
	}

	@Override
	public String getReqMethod() {
		return httpRequestMessage.getMethod();
	}

	// ---------------------------------------------------------------------------------- paths

	@Override
	public String getRequestUriPath() {
		String ret_str = webUri.getRaw_uri();
		int index = ret_str.indexOf('?');
		return (index == -1) ? ret_str : ret_str.substring(0, index);
	}

	@Override
	public String getRequestUrlPath() {
		StringBuilder ret_sb = new StringBuilder(req_scheme).append("://").append(getServerName());
		int server_port = getServerPort();
		if (!(("http".equals(req_scheme) && server_port == 80) || ("https".equals(req_scheme) && server_port == 443))) {
			ret_sb.append(':').append(server_port);
		}
		return ret_sb.append(getRequestUriPath()).toString();
	}

	@Override
	public String getQueryString() {
		return webUri.getQuery_string();
	}

	@Override
	public String getRawPathInfo() {
		return webUri.getPath_info();
	}

	@Override
	public String getPathInfo() {
		try {
			String path_info = webUri.getPath_info();
			// Each '+' becomes %2B before decoding, so it comes out as a literal '+' and is not
			// treated as form-encoded.
			return GenUtils.decodeFormUrl((path_info == null) ? null : path_info.replace("+", "%2B"), getCharset());
		} catch (UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
	}

	@Override
	public String[] getPathInfoAsStrArr() {
		String path_info = getPathInfo();
		if (path_info == null) return new String[0];
		// The decoded path info is split on '/'.
		return GenUtils.parseDelimitedToStrArray(path_info, "/");
	}

	@Override
	public String getPathTranslated() {
		// Needs configureWithWeppliContextCore to have run first, or weppliContextCore is null.
		return weppliContextCore.getResolvedRealPath(getPathInfo());
	}

	@Override
	public String getRawPathTranslated() {
		return weppliContextCore.getUnresolvedRealPath(getPathInfo());
	}

	@Override
	public String getWebletFullPath() {
		return webUri.getWeblet_full_path();
	}

	@Override
	public String getWeppliContextPath() {
		return webUri.getWeppli_context_path();
	}

	@Override
	public String getWebletDirPathRelativeToWeppliContext() {
		return webUri.getWeblet_context_relative_dir();
	}

	@Override
	public String getWebletName() {
		return webUri.getWeblet_name();
	}

	/**
	 * A path starting with '/' is relative to the weppli context; any other path is relative to
	 * the directory of the current weblet.
	 */
	@Override
	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		String context_uri_path = uri_path;
		if (!uri_path.startsWith("/")) {
			// URI resolution rules apply: with a dir of "shop/", the base "/shop/" turns "item"
			// into "/shop/item" and "../x" into "/x". Without the trailing slash, the last segment
			// of the base is replaced. Characters that are illegal in a URI make URI.create throw
			// IllegalArgumentException.
			context_uri_path = URI.create("/" + webUri.getWeblet_context_relative_dir())
					.resolve(uri_path).toString();
		}
		return weppliContextCore.getRequestDispatcher(context_uri_path);
	}

	// ---------------------------------------------------------------------------------- attributes

	@Override
	public Object getAttr(String attr_name) {
		// Attributes live only in this request object and are not shared with the session or the
		// context.
		return reqAttrContext.getAttr(attr_name);
	}

	@Override
	public String[] getAttrNames() {
		return reqAttrContext.getAttrKeys();
	}

	@Override
	public void setAttr(String attr_name, Object attr_value) {
		reqAttrContext.setAttr(attr_name, attr_value);
	}

	@Override
	public void removeAttr(String attr_name) {
		reqAttrContext.removeAttr(attr_name);
	}

	// ---------------------------------------------------------------------------------- session

	/**
	 * The session id sent by the client: the session cookie, else the path parameter.
	 */
	private void lookUpRequestedSession_id() {
		if (fg_session_looked_up) return;
		fg_session_looked_up = true;
		HttpCookieList httpCookieList = httpRequestMessage.getCookie();
		HttpCookie sessionCookie = (httpCookieList == null) ? null : httpCookieList.getCookie(SESSION_ID_NAME);
		if (sessionCookie != null) {
			// The cookie wins, even when the path also carries a session id.
			requested_session_id = sessionCookie.getValue();
			fg_requested_session_id_from_cookie = true;
		} else {
			// The path parameter is consulted only when no session cookie is sent.
			requested_session_id = getPathParam(SESSION_ID_NAME);
			fg_requested_session_id_from_url = (requested_session_id != null);
		}
	}

	@Override
	public String getRequestedSessionId() {
		lookUpRequestedSession_id();
		return requested_session_id;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		lookUpRequestedSession_id();
		return fg_requested_session_id_from_cookie;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		lookUpRequestedSession_id();
		return fg_requested_session_id_from_url;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		String session_id = getRequestedSessionId();
		// A session that the weppli context no longer accepts as valid makes this false, even
		// though the id was sent.
		return session_id != null
				&& weppliContextCore.getValidHttpSessionContextForSession_id(session_id) != null;
	}

	@Override
	public IHttpSessionContext getSessionContext() {
		return getSessionContext(true);
	}

	/**
	 * The session of the requested id while it is valid (the lookup renews it); a new
	 * session, whose cookie the response sends, when there is none and create is set.
	 */
	@Override
	public IHttpSessionContext getSessionContext(boolean create) {
		// Once a session is held, its own id is checked instead of the client's, so a session
		// created earlier in this request is found again on later calls.
		String session_id = (httpSessionContext != null) ? httpSessionContext.getSessionId() : getRequestedSessionId();
		IHttpSessionContext curr_httpSessionContext = null;
		if (session_id != null) {
			curr_httpSessionContext = weppliContextCore.getValidHttpSessionContextForSession_id(session_id);
		}
		if (curr_httpSessionContext == null && create) {
			// The cookie path "/" sends the id back for every path of the host.
			curr_httpSessionContext = weppliContextCore.getNewHttpSessionContext();
			WebCookie sessionCookie = new WebCookie(SESSION_ID_NAME, curr_httpSessionContext.getSessionId());
			sessionCookie.setPath("/");
			// responseCore must be set by this point, or this throws NullPointerException.
			responseCore.addWebCookie(sessionCookie);
		}
		httpSessionContext = curr_httpSessionContext;
		return httpSessionContext;
	}

	// ---------------------------------------------------------------------------------- CGI

	/**
	 * CGI/1.1 variables of this request; HTTP_* names give the header. The ADJUSTED_* names are
	 * answered by the dispatcher's adjusted request, so they are null here.
	 */
	@Override
	public String getCgiVar(String var_name) {
		if (var_name == null) return null;
		switch (var_name) {
		case "AUTH_TYPE": return getAuthType();
		// A missing Content-Length (-1) gives null, not "-1".
		case "CONTENT_LENGTH": return (getContentLength() == -1) ? null : String.valueOf(getContentLength());
		case "CONTENT_TYPE": return getContentType();
		case "PATH_INFO": return getPathInfo();
		case "PATH_TRANSLATED": return getPathTranslated();
		case "QUERY_STRING": return getQueryString();
		case "REMOTE_ADDR": return getRemoteAddr();
		case "REMOTE_HOST": return getRemoteHost();
		// Always returns a number, because the connecting port is an int.
		case "REMOTE_PORT": return String.valueOf(getRemotePort());
		case "REMOTE_USER": return getRemoteUser();
		case "REQUEST_METHOD": return getReqMethod();
		case "REQUEST_URI": return getRequestUriPath();
		case "SCRIPT_NAME": return getWebletFullPath();
		case "SERVER_NAME": return getServerName();
		case "SERVER_PORT": return String.valueOf(getServerPort());
		case "SERVER_PROTOCOL": return getServerProtocol();
		case "HTTPS": return isSecureConn() ? "on" : "off";
		default:
			if (var_name.startsWith("HTTP_")) {
				// "HTTP_" is five characters, so HTTP_USER_AGENT reads the header named
				// "USER-AGENT".
				return getHeader(var_name.substring(5).replace('_', '-'));
			}
			return null;
		}
	}
}
