/*
 * Tests the request and response cores on raw HTTP bytes without a running server. The W3C
 * MimeParser reads one request, readExchange builds both cores from attribute contexts, and the
 * assertions check parsing, body framing, connection persistence and redirects. Most tests write
 * into a ByteArrayOutputStream and inspect the bytes; the last one goes through HttpConnection on
 * a loopback socket. Two tests read consecutive requests from one input stream, so each exchange
 * must consume exactly its own body.
 */
package com.nornevik.maplecat.http.w3c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.http.HttpConnection;
import com.nornevik.weppli.WebCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import jp.nihonsoft.util.AttrContext;

import org.junit.jupiter.api.Test;
import org.w3c.www.http.HttpReplyMessage;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeParser;

class W3cFirecatHttpWebletCoreTest {

	/** Parses one request from the stream and builds both cores, as the worker does. */
	private static W3cFirecatHttpWebletRequestCore[] readExchange(InputStream in, OutputStream out,
			W3cFirecatHttpWebletResponseCore[] res_holder) throws Exception {
		// The parser consumes the request line and headers; the body stays in the stream that the
		// request core gets as serverInputStream.
		HttpRequestMessage msg = (HttpRequestMessage)new MimeParser(in, new MimeParserRequestFactory()).parse();
		W3cFirecatHttpWebletResponseCore res = new W3cFirecatHttpWebletResponseCore();
		AttrContext res_ctx = new AttrContext();
		res_ctx.setAttr("w3cHttpResponseMessage", new HttpReplyMessage());
		res_ctx.setAttr("serverOutputStream", out);
		res.init(res_ctx);
		W3cFirecatHttpWebletRequestCore req = new W3cFirecatHttpWebletRequestCore();
		AttrContext req_ctx = new AttrContext();
		req_ctx.setAttr("w3cHttpRequestMessage", msg);
		req_ctx.setAttr("serverInputStream", in);
		req_ctx.setAttr("CONNECTING_ADDR", "10.0.0.2");
		req_ctx.setAttr("CONNECTING_PORT", "50000");
		req_ctx.setAttr("CONNECTING_HOST", "10.0.0.2");
		req_ctx.setAttr("LOCAL_ADDR", "10.0.0.1");
		req_ctx.setAttr("LOCAL_PORT", "8080");
		req_ctx.setAttr("req_scheme", "http");
		req.init(req_ctx);
		// Runs after req.init because the response takes the parsed request into account. The
		// later tests depend on it: HEAD sends no body, HTTP/1.0 overflow closes the connection,
		// and a redirect uses Host and path.
		res.configureWithRequest(req);
		// Java returns one value, so the response core goes back through the one-element holder
		// array.
		res_holder[0] = res;
		return new W3cFirecatHttpWebletRequestCore[] { req };
	}

	private static InputStream bytes(String s) {
		// ISO-8859-1 maps each char to one byte, so the ASCII and percent-encoded request text
		// becomes exactly those bytes.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void requestParsedFromRawBytes() throws Exception {
		// Content-Length 16 matches the body: "f=%E3%81%82" is 11 chars and "&g=ok" is 5.
		String raw = "POST /app/a/../page.nsp;x=1?q=%41+b&q=2 HTTP/1.1\r\n"
				+ "Host: www.example.com:8080\r\n"
				+ "X-Test: yes\r\n"
				+ "Cookie: SESSIONID=abc123; theme=dark\r\n"
				+ "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n"
				+ "Content-Length: 16\r\n\r\n"
				+ "f=%E3%81%82&g=ok";
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		W3cFirecatHttpWebletRequestCore req = readExchange(bytes(raw), new ByteArrayOutputStream(), res)[0];
		// mapInitReqUri of the weppli fills these in from the normalized URI.
		req.getWebUri().setQuery_string("q=%41+b&q=2");
		req.getWebUri().setPath_param_string("x=1");

		assertEquals("POST", req.getReqMethod());
		// The normalized URI folds "a/.." so /app/a/../page.nsp becomes /app/page.nsp and keeps
		// the path parameter and query; getRequestUriPath keeps the raw path without the query.
		assertEquals("/app/page.nsp;x=1?q=%41+b&q=2", req.getNormalized_uri());
		assertEquals("/app/a/../page.nsp;x=1", req.getRequestUriPath());
		// Server name and port come from the Host header split at the colon.
		assertEquals("www.example.com", req.getServerName());
		assertEquals(8080, req.getServerPort());
		assertEquals("1", req.getPathParam("x"));
		// Query values are decoded, %41 to "A" and "+" to a space, giving "A b", and both q values
		// are kept in order.
		assertArrayEquals(new String[] { "A b", "2" }, req.getAllReqParamValuesForName("q"));
		// The form body is decoded with the UTF-8 charset of its Content-Type: the three bytes E3
		// 81 82 make U+3042.
		assertEquals("\u3042", req.getReqParam("f"));
		// Names appear once each, in order of first appearance, with query names ahead of body
		// names.
		assertArrayEquals(new String[] { "q", "f", "g" }, req.getUniqueReqParamNames());
		// Header lookup ignores case: "X-Test" is found as "x-test".
		assertEquals("yes", req.getHeader("x-test"));
		assertEquals(16, req.getContentLength());
		WebCookie[] cookies = req.getWebCookies();
		assertEquals("theme", cookies[1].getName());
		assertEquals("dark", cookies[1].getValue());
		// The requested session id comes from the SESSIONID cookie.
		assertEquals("abc123", req.getRequestedSessionId());
		assertTrue(req.isRequestedSessionIdFromCookie());
	}

	@Test
	void absoluteTargetKeepsOnlyPathAndProxyGivesForwardedClient() throws Exception {
		String raw = "GET http://h/x/y?z=1 HTTP/1.1\r\nHost: h\r\nX-Forwarded-For: 1.2.3.4, 10.0.0.2\r\n\r\n";
		HttpRequestMessage msg = (HttpRequestMessage)new MimeParser(bytes(raw), new MimeParserRequestFactory()).parse();
		W3cFirecatHttpWebletRequestCore req = new W3cFirecatHttpWebletRequestCore();
		AttrContext ctx = new AttrContext();
		ctx.setAttr("w3cHttpRequestMessage", msg);
		ctx.setAttr("CONNECTING_ADDR", "10.0.0.2");
		ctx.setAttr("CONNECTING_PORT", "1");
		ctx.setAttr("LOCAL_PORT", "80");
		ctx.setAttr("allowedProxies", new jp.nihonsoft.util.StrVector(new String[] { "10.0.0.2" }));
		ctx.setAttr("req_scheme", "http");
		req.init(ctx);
		assertEquals("/x/y?z=1", req.getNormalized_uri());
		assertEquals("http://h/x/y", req.getRequestUrlPath());
		assertEquals("1.2.3.4", req.getRemoteAddr());
	}

	@Test
	void responseWithinBufferIsSentWithContentLength() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		readExchange(bytes("GET / HTTP/1.1\r\nHost: h\r\n\r\n"), out, res);
		res[0].setContentType("text/plain; charset=UTF-8");
		res[0].addHeader("X-Multi", "a");
		res[0].addHeader("X-Multi", "b");
		res[0].addWebCookie(new WebCookie("k", "v"));
		// "héllo" is 5 chars but 6 bytes in UTF-8, the expected Content-Length. It fits the
		// buffer, so it goes out with a length rather than chunked.
		res[0].getBodyWriter().write("h\u00e9llo");
		res[0].endResponse();

		// Decoded as UTF-8 so that é compares as one char at the end of the reply.
		String reply = out.toString(StandardCharsets.UTF_8);
		assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
		assertTrue(reply.contains("Content-Length: 6\r\n"), reply);
		assertTrue(reply.contains("Content-Type: text/plain; charset=UTF-8\r\n"), reply);
		// The two values added under one name are expected folded into one header line, "a, b".
		assertTrue(reply.contains("X-Multi: a, b\r\n"), reply);
		assertTrue(reply.contains("Set-Cookie: k=v"), reply);
		// An HTTP/1.1 request without a Connection header is answered with keep-alive.
		assertTrue(reply.contains("Connection: keep-alive\r\n"), reply);
		assertTrue(reply.endsWith("\r\n\r\nh\u00e9llo"), reply);
		assertTrue(res[0].isCompleted());
	}

	@Test
	void responseOverflowingBufferIsChunked() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		readExchange(bytes("GET / HTTP/1.1\r\nHost: h\r\n\r\n"), out, res);
		// With a 4-byte buffer "abc" fits, then "defgh" brings the total to 8. That commits the
		// headers with chunked encoding, and all 8 bytes go out as one chunk of size 8, followed
		// by the terminating 0 chunk.
		res[0].setBufferSize(4);
		res[0].getBodyOutputStream().write("abc".getBytes(), 0, 3);
		res[0].getBodyOutputStream().write("defgh".getBytes(), 0, 5);
		assertTrue(res[0].isCommitted());
		res[0].endResponse();

		String reply = out.toString(StandardCharsets.ISO_8859_1);
		assertTrue(reply.contains("Transfer-Encoding: chunked\r\n"), reply);
		assertFalse(reply.contains("Content-Length"), reply);
		assertTrue(reply.endsWith("\r\n\r\n8\r\nabcdefgh\r\n0\r\n\r\n"), reply);
		// Chunked framing marks the end of the body, so the connection can stay open.
		assertTrue(res[0].isPersistable());
	}

	@Test
	void headOverflowingBufferSendsNoBody() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		readExchange(bytes("HEAD / HTTP/1.1\r\nHost: h\r\n\r\n"), out, res);
		res[0].setBufferSize(4);
		res[0].getBodyOutputStream().write("abcdefgh".getBytes(), 0, 8);
		res[0].endResponse();

		String reply = out.toString(StandardCharsets.ISO_8859_1);
		assertTrue(reply.contains("Transfer-Encoding: chunked\r\n"), reply);
		// For HEAD the headers still announce chunked, but the reply ends right at the blank line
		// after them.
		assertEquals(reply.length() - 4, reply.indexOf("\r\n\r\n"), reply);
	}

	@Test
	void emptyChunkedBodyEndsBeforeTheNextRequest() throws Exception {
		// An empty chunked body, "0" then a blank line, directly followed by a second request in
		// the same stream.
		InputStream in = bytes("POST /one HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n"
				+ "GET /two HTTP/1.1\r\nHost: h\r\n\r\n");
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		W3cFirecatHttpWebletRequestCore first = readExchange(in, new ByteArrayOutputStream(), res)[0];
		// The body reads as ended at once. After endResponse the stream must sit right after the
		// chunk terminator, so the next parse sees GET /two.
		assertEquals(-1, first.getBodyInputStream().read());
		res[0].endResponse();
		assertTrue(first.isPersistableConnection());
		assertEquals("/two", readExchange(in, new ByteArrayOutputStream(), res)[0].getRequestUriPath());
	}

	@Test
	void http10OverflowClosesConnection() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		W3cFirecatHttpWebletRequestCore req = readExchange(
				bytes("GET / HTTP/1.0\r\nHost: h\r\nConnection: keep-alive\r\n\r\n"), out, res)[0];
		// HTTP/1.0 cannot use chunking, so 4 bytes past a 2-byte buffer go out raw. The connection
		// is closed to mark the body's end, even though the client asked for keep-alive.
		res[0].setBufferSize(2);
		res[0].getBodyOutputStream().write("abcd".getBytes(), 0, 4);
		res[0].endResponse();

		String reply = out.toString(StandardCharsets.ISO_8859_1);
		assertTrue(reply.contains("Connection: close\r\n"), reply);
		assertTrue(reply.endsWith("\r\n\r\nabcd"), reply);
		assertFalse(req.isPersistableConnection());
	}

	@Test
	void redirectIsMadeAbsolute() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
		readExchange(bytes("GET /app/dir/page HTTP/1.1\r\nHost: h:8080\r\n\r\n"), out, res);
		res[0].getBodyWriter().write("discarded");
		res[0].sendRedirect("other.html");

		String reply = out.toString(StandardCharsets.ISO_8859_1);
		assertTrue(reply.startsWith("HTTP/1.1 302 Found\r\n"), reply);
		assertTrue(reply.contains("Location: http://h:8080/app/dir/other.html\r\n"), reply);
		assertTrue(reply.contains("Content-Length: 0\r\n"), reply);
	}

	@Test
	void secondRequestIsReadFromSameConnection() throws Exception {
		// Port 0 picks a free port. The small requests fit in the socket buffers, so writing
		// before reading does not block this single thread.
		try (ServerSocket serverSocket = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", serverSocket.getLocalPort())) {
			HttpConnection conn = new HttpConnection(serverSocket.accept());
			// Both requests arrive at once; the first body is never read by a handler.
			client.getOutputStream().write(("POST /one HTTP/1.1\r\nHost: h\r\nContent-Length: 5\r\n\r\nhello"
					+ "GET /two HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

			W3cFirecatHttpWebletResponseCore[] res = new W3cFirecatHttpWebletResponseCore[1];
			// The 5-byte body "hello" is never read here; ending the response must skip it so that
			// the second parse starts at GET.
			W3cFirecatHttpWebletRequestCore first = readExchange(conn.getInputStream(), conn.getOutputStream(), res)[0];
			res[0].endResponse();
			assertTrue(first.isPersistableConnection());
			assertTrue(conn.getIs_valid());

			W3cFirecatHttpWebletRequestCore second = readExchange(conn.getInputStream(), conn.getOutputStream(), res)[0];
			assertEquals("GET", second.getReqMethod());
			assertEquals("/two", second.getRequestUriPath());
			res[0].endResponse();
			// The second request asked for Connection: close, so it is not persistable.
			assertFalse(second.isPersistableConnection());

			conn.close();
			assertFalse(conn.getIs_valid());
		}
	}
}
