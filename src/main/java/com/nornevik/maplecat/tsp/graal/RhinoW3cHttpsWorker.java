/*
 * Runs as a worker thread that takes https connections from two queues, parses each request with
 * the W3C MIME parser and hands request and response cores to the internal request dispatcher of
 * the weppli context chosen by host name and normalized URI. init must run before processing
 * starts, since processRun relies on the managers and the template AttrContext it sets. After a
 * reply, a persistable and still valid connection is put on the keep-alive queue; otherwise its
 * input is drained and the connection is closed and recycled. processTimedEvent reads the progress
 * fields that processRun writes, killing a connection stalled in parsing and logging a request
 * that runs past the timeout.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.dispatcher.IInternalRequestDispatcher;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.host.HostManager;
import com.nornevik.maplecat.http.HttpConstants;
import com.nornevik.maplecat.http.HttpsConnection;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.http.w3c.W3cFirecatHttpWebletRequestCore;
import com.nornevik.maplecat.http.w3c.W3cFirecatHttpWebletResponseCore;
import com.nornevik.maplecat.jsfilter.RhinoJsFilterScriptException;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.test.TestEcmaScript;
import com.nornevik.maplecat.time.MotorTimeManager;
import com.nornevik.maplecat.weblet.HttpWebletRequestProxy;
import com.nornevik.maplecat.weblet.HttpWebletResponseProxy;
import com.nornevik.maplecat.weppli.WeppliContextCore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IRebuildableObj;
import jp.nihonsoft.util.ObjQueue;
import jp.nihonsoft.util.StdThread;
import jp.nihonsoft.util.StrVector;
import jp.nihonsoft.util.config.ConfigRtException;
import jp.nihonsoft.util.time.ITimedEventListener;
import jp.nihonsoft.util.time.TimedEvent;

import org.mozilla.javascript.Context;
import org.w3c.www.http.HttpParserException;
import org.w3c.www.http.HttpReplyMessage;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeParser;

// Takes queued https connections, parses the requests and dispatches them
// to the matching weppli context
public class RhinoW3cHttpsWorker extends StdThread implements
		IRebuildableObj, HttpConstants, ITimedEventListener {
	/**
	 * Template context from init; processRun copies it twice per request so the response and
	 * request cores each get their own attributes without changing it.
	 */
	private AttrContext initAttrContext = null;

	/**
	 * Guards init so the managers and the Rhino context are set up only on the first successful
	 * call.
	 */
	private boolean fg_class_inited = false;

	/**
	 * Queue of new connections; it is also the only queue getNextHttpConnection blocks on.
	 */
	ObjQueue httpConnectionQueue = null;

	/**
	 * Connections kept open after a persistable reply; processRun puts them here and
	 * getNextHttpConnection polls it without blocking.
	 */
	ObjQueue httpConnectionQueueKeepAlive = null;

	/**
	 * Queue the previous connection came from; getNextHttpConnection compares it with
	 * httpConnectionQueue to decide which queue to poll first.
	 */
	ObjQueue last_processed_connQueue = null;

	private MotorManager motorManager = null;

	private HostManager hostManager = null;

	private MotorTimeManager motorTimeManager = null;

	String worker_name = "Anonymous Worker";

	String worker_scheme = "https";

	/**
	 * Limit in milliseconds that processTimedEvent uses both for the parse timeout and for the
	 * stuck-request report.
	 */
	int timeout_ms = 60000;

	/**
	 * Rhino context entered in init and exited in shutdown.
	 */
	Context jsContext = null;

	boolean fg_waiting_for_connection = false;

	/**
	 * Progress flags written by processRun and read by processTimedEvent; volatile so those reads
	 * see current values across threads.
	 */
	volatile boolean fg_processing_connection = false;

	volatile boolean fg_parsing_request = false;

	volatile HttpsConnection curr_httpConnection = null;

	/**
	 * Set when each connection starts; processTimedEvent subtracts it from the current time, e.g.
	 * start 1000 and now 62000 gives 61000 ms, which is over the 60000 ms limit.
	 */
	volatile long curr_http_connection_processing_start_time = 0;

	private StrVector allowedProxies = null;

	/**
	 * Server name and normalized URI of the latest request, kept for the stuck-request log line.
	 */
	String hostname = "";

	String normalized_uri = "";

	/**
	 * Set once a stuck request has been logged, so processTimedEvent reports it only once;
	 * processRun resets it for each connection.
	 */
	boolean fg_stuck = false;

	/**
	 * Kept as a field so processTimedEvent can dump it. It is cleared when a connection is taken,
	 * so a failed parse leaves it null.
	 */
	HttpRequestMessage httpRequestMessage = null;

	public RhinoW3cHttpsWorker() {
	}

	// Sets up the managers and the Rhino context once, from the supplied
	// AttrContext
	public void init(AttrContext p_initAttrContext) {
		// Synchronized so concurrent init calls cannot both run the setup.
		synchronized (this) {
			if (fg_class_inited == false) {
				this.initAttrContext = p_initAttrContext;

				try {
					// takes a privilege_key_obj as a parameter
					motorManager = Motor.getMotorManager(p_initAttrContext
							.getAttr("privilege_key_obj"));
					hostManager = motorManager.getHostManager();
					motorTimeManager = motorManager.getMotorTimeManager();

					jsContext = Context.enter();
				} catch (NullPointerException npe) {
					// A missing attribute or manager surfaces as a NullPointerException and is
					// rethrown as a config error; fg_class_inited then stays false, so a later
					// init call tries again.
					throw new ConfigRtException("Bad config", npe);
				}

				fg_class_inited = true;
			}
		}
	}

	public boolean isWaitingForConnection() {
		return fg_waiting_for_connection;
	}

	public boolean isProcessingConnection() {
		return fg_processing_connection;
	}

	public int getTimeout_ms() {
		return timeout_ms;
	}

	public String getWorker_name() {
		return worker_name;
	}

	public void setWorker_name(String worker_name) {
		this.worker_name = worker_name;
	}

	// The timeout is fixed; this setter has no effect
	public void setTimeout_ms(int timeout_ms) {
	}

	public ObjQueue getHttpConnectionQueue() {
		return httpConnectionQueue;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue) {
		this.httpConnectionQueue = httpConnectionQueue;
	}

	public ObjQueue getHttpConnectionQueueKeepAlive() {
		return httpConnectionQueueKeepAlive;
	}

	public void setHttpConnectionQueueKeepAlive(
			ObjQueue httpConnectionQueueKeepAlive) {
		this.httpConnectionQueueKeepAlive = httpConnectionQueueKeepAlive;
	}

	/**
	 * Passed to every request core as the allowedProxies attribute.
	 */
	public void setAllowed_proxy_arr(String[] allowed_proxy_arr) {
		this.allowedProxies = new StrVector(allowed_proxy_arr);
	}

	public void rebuild() {
	}

	public void kill() {
	}

	/**
	 * Leaves the Rhino context entered in init before stopping the thread.
	 */
	public void shutdown() {
		Context.exit();
		super.shutdown();
	}

	/**
	 * Handles one connection per call and returns true in every case, because each exception is
	 * caught inside this method.
	 */
	protected boolean processRun() {
		HttpsConnection httpConnection = null;

		// Marks the worker idle while getNextHttpConnection may block.
		fg_waiting_for_connection = true;
		httpConnection = getNextHttpConnection();
		fg_waiting_for_connection = false;
		OutputStream serverResponseOutputStream = null;

		try {
			// Reset per connection so a new long-running request can be reported again.
			fg_stuck = false;
			fg_processing_connection = true;
			curr_http_connection_processing_start_time = this
					.getCurrTimeMs();
			httpRequestMessage = null;

			// Published so processTimedEvent can kill this connection if parsing stalls.
			curr_httpConnection = httpConnection;

			InputStream serverRequestInputStream = httpConnection
					.getInputStream();
			serverResponseOutputStream = httpConnection.getOutputStream();

			MimeParser mimeParser = new MimeParser(serverRequestInputStream,
					new MimeParserRequestFactory());

			// When the timeout occurs, we know that the current httpConnection
			// was stalled in this mimeParser.parse() method
			fg_parsing_request = true;
			httpRequestMessage = (HttpRequestMessage) mimeParser.parse();
			fg_parsing_request = false;
			// End of Request Parsing process

			HttpReplyMessage httpResponseMessage = new HttpReplyMessage();
			// has_body becomes true only when the request carries a Transfer-Encoding value.
			boolean has_body = false;
			String[] transfer_encoding = httpRequestMessage
					.getTransferEncoding();
			if (transfer_encoding != null) {
				has_body = true;
			}

			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = new W3cFirecatHttpWebletRequestCore();
			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore = new W3cFirecatHttpWebletResponseCore();

			// The response core gets its own copy holding the reply message and the output stream.
			AttrContext temp_initAttrContext = this.initAttrContext
					.createCopy();
			temp_initAttrContext.setAttr("w3cHttpResponseMessage",
					httpResponseMessage);
			temp_initAttrContext.setAttr("serverOutputStream",
					serverResponseOutputStream);

			w3cFirecatHttpWebletResponseCore.init(temp_initAttrContext);

			// A fresh copy for the request core, so its attributes don't mix with the response
			// ones.
			temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpRequestMessage",
					httpRequestMessage);
			temp_initAttrContext
					.setAttr("serverInputStream", serverRequestInputStream);
			temp_initAttrContext.setAttr("CONNECTING_ADDR",
					httpConnection.getConnecting_addr());
			// Ports are stored as strings by concatenating with the empty string, e.g. 443 becomes
			// "443".
			temp_initAttrContext.setAttr("CONNECTING_PORT", ""
					+ httpConnection.getConnecting_port());
			temp_initAttrContext.setAttr("CONNECTING_HOST",
					httpConnection.getConnecting_host());
			temp_initAttrContext.setAttr("LOCAL_ADDR",
					httpConnection.getLocal_addr());
			temp_initAttrContext.setAttr("LOCAL_PORT", ""
					+ httpConnection.getLocal_port());
			
			AppLogger.out.printlnDebug("CONNECTING_ADDR: "+httpConnection.getConnecting_addr());
			AppLogger.out.printlnDebug("CONNECTING_PORT: "+httpConnection.getConnecting_port());
			AppLogger.out.printlnDebug("CONNECTING_HOST: "+httpConnection.getConnecting_host());
			
			AppLogger.out.printlnDebug("LOCAL_ADDR: "+httpConnection.getLocal_addr());
			AppLogger.out.printlnDebug("LOCAL_PORT: "+httpConnection.getLocal_port());
			 
			temp_initAttrContext.setAttr("allowedProxies", allowedProxies);
			// req_scheme tells the request core that this worker serves https.
			temp_initAttrContext.setAttr("req_scheme", worker_scheme);
			w3cFirecatHttpWebletRequestCore.init(temp_initAttrContext);

			// The response is configured from the request core, so the request core must be
			// initialized first.
			w3cFirecatHttpWebletResponseCore
					.configureWithRequest(w3cFirecatHttpWebletRequestCore);

			hostname = w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri = w3cFirecatHttpWebletRequestCore
					.getNormalized_uri();
			
			AppLogger.out.printlnDebug("hostname: "+hostname);
			AppLogger.out.printlnDebug("normalized_uri: "+normalized_uri);
			// An empty server name skips dispatch: the output is flushed, leftover input is
			// drained and the connection is closed.
			if (!hostname.equals("")) {
				HostContextCore hostContextCore = hostManager
						.getHostContextCoreForHostname(hostname);
				// Host names with no context of their own fall back to the default host context.
				if (hostContextCore == null) {
					hostContextCore = hostManager
							.getDefaultHostContextCoreForHostname();
				}
				WeppliContextCore weppliContextCore = hostContextCore
						.getWeppliContextCoreForUri(normalized_uri);

				w3cFirecatHttpWebletRequestCore
						.configureWithWeppliContextCore(weppliContextCore);
				WebUri curr_webUri = w3cFirecatHttpWebletRequestCore
						.getWebUri();
				// The URI is mapped on the weppli context before the dispatcher is fetched for it.
				weppliContextCore.mapInitReqUri(curr_webUri);
				IInternalRequestDispatcher internalRequestDispatcherImpl = weppliContextCore
						.getInternalRequestDispatcher(curr_webUri, true, false);
				internalRequestDispatcherImpl.invoke(
						new HttpWebletRequestProxy(
								w3cFirecatHttpWebletRequestCore),
						new HttpWebletResponseProxy(
								w3cFirecatHttpWebletResponseCore));

				// endResponse finishes the reply, then flush pushes the buffered bytes to the
				// socket.
				w3cFirecatHttpWebletResponseCore.endResponse();

				serverResponseOutputStream.flush();

				// The connection is kept only if the request allows it and it is still valid; it
				// is then requeued with its streams left open.
				if (w3cFirecatHttpWebletRequestCore.isPersistableConnection()
						&& httpConnection.getIs_valid()) {
					httpConnectionQueueKeepAlive.put(httpConnection);
				} else {
					// drain what is left of the request before closing
					int left_over_len = serverRequestInputStream.available();
					// available() counts only bytes that can be read without blocking, so this
					// skips at most those.
					if (left_over_len > 0) {
						serverRequestInputStream.skip(left_over_len);
					}
					serverRequestInputStream.close();
					serverResponseOutputStream.close();

					closeHttpConnection(httpConnection);
				}
			} else {
				serverResponseOutputStream.flush();

				// drain what is left of the request before closing
				int left_over_len = serverRequestInputStream.available();
				if (left_over_len > 0) {
					serverRequestInputStream.skip(left_over_len);
				}

				serverRequestInputStream.close();
				serverResponseOutputStream.close();

				closeHttpConnection(httpConnection);
			}
		} catch (SocketTimeoutException ste) {
			// Timeouts, parse errors and socket errors close the connection without sending any
			// reply.
			closeHttpConnection(httpConnection);
		} catch (HttpParserException hpe) {
			closeHttpConnection(httpConnection);
		} catch (SocketException se) {
			closeHttpConnection(httpConnection);
		} catch (Exception e) {
			Throwable causeException = e.getCause();

			// Exceptions wrapping a SocketException are handled like socket errors, with no reply
			// and no log.
			if (causeException instanceof SocketException) {
				closeHttpConnection(httpConnection);
			} else {
				try {
					if (serverResponseOutputStream != null) {
						// A script filter error yields a 500 carrying its HTML message; anything
						// else yields a 400 whose message text is HTML-escaped.
						if (causeException instanceof RhinoJsFilterScriptException) {
							sendErrorRequest(serverResponseOutputStream, 500,
									"Internal Server Error",
									(((RhinoJsFilterScriptException) causeException)
											.getHtmlMessage()));
						} else {
							sendBadRequest(serverResponseOutputStream,
									"Exception Occurred:<br />"
											+ escapeHtml(String.valueOf(e
													.getMessage())));
						}
						// Failures while writing the error reply are ignored so the logging and
						// closing below still run.
						serverResponseOutputStream.close();
					}
				} catch (Exception e2) {
				}

				AppLogger.out
						.printlnWarn("********** Exception Occured **********");
				AppLogger.out
						.printlnWarn("Exception occured in w3cHttpWorker, CONNECTING_ADDR: "
								+ httpConnection.getConnecting_addr()
								+ " TIME: " + new Date());
				closeHttpConnection(httpConnection);
				try {
					// Only a request that was parsed can be dumped; after a failed parse the field
					// is null.
					if (httpRequestMessage != null) {
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out
								.getPrintStreamWarn());
					}
				} catch (Exception e1) {
				}
				AppLogger.out.printWarn(e);
				AppLogger.out
						.printlnWarn("/********* Exception Occured **********");
			}
		}
		// Cleared after every outcome, since all exceptions are caught above.
		fg_processing_connection = false;
		curr_httpConnection = null;

		return true;
	}

	/**
	 * Alternates priority: after a new connection it polls the keep-alive queue first, otherwise
	 * new connections first, and blocks on httpConnectionQueue when both are empty. E.g. if the
	 * last connection was new and the keep-alive queue holds one, that one is returned and the
	 * next call polls httpConnectionQueue first. At start the field is null, so new connections
	 * come first.
	 */
	private HttpsConnection getNextHttpConnection() {
		Object ret_conn = null;

		if (last_processed_connQueue == httpConnectionQueue) {
			// Get from keep_alive first
			AppLogger.out
					.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");

			// Try to get if there is at least one element left.
			if (httpConnectionQueueKeepAlive.size() > 0) {
				// get() may return null even after a size check, so each result is checked before
				// the source queue is recorded.
				ret_conn = httpConnectionQueueKeepAlive.get();

				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return ((HttpsConnection) ret_conn);
				}
			}

			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();

				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return ((HttpsConnection) ret_conn);
				}
			}

			AppLogger.out.printlnVerb("Worker: " + this.worker_name
					+ " entering blocking get...");
			// The blocking wait covers only httpConnectionQueue; the keep-alive queue is seen only
			// when it is polled.
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + this.worker_name
					+ " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return ((HttpsConnection) ret_conn);
		} else {
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueue...");
			// Try the httpConnectionQueue then.
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();

				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return ((HttpsConnection) ret_conn);
				}
			}

			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();

				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return ((HttpsConnection) ret_conn);
				}
			}

			AppLogger.out.printlnVerb("Worker: " + this.worker_name
					+ " entering blocking get...");
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + this.worker_name
					+ " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return ((HttpsConnection) ret_conn);
		}
	}

	/**
	 * Closes the connection and then calls reuse so the object can be recycled; every path that
	 * doesn't keep the connection alive ends here.
	 */
	private void closeHttpConnection(HttpsConnection httpConnection) {
		httpConnection.close();
		// reuse/recycle this connection
		httpConnection.reuse();
	}

	public void destroy() {
		// nop
	}

	// Sends error back to client
	private void sendBadRequest(OutputStream serverResponseOutputStream) {
		sendErrorRequest(serverResponseOutputStream, 400,
				"400 Bad Request", "400 Bad Request.");
	}

	private void sendBadRequest(OutputStream serverResponseOutputStream,
			String html_msg) {
		sendErrorRequest(serverResponseOutputStream, 400,
				"400 Bad Request", html_msg);
	}

	/**
	 * Writes a minimal HTTP/1.0 reply with a status line, Date and Content-type headers, a blank
	 * line and the HTML body, e.g. code 500 with its phrase gives "HTTP/1.0 500 Internal Server
	 * Error". Socket errors are ignored and other errors are logged at debug level.
	 */
	private void sendErrorRequest(OutputStream serverResponseOutputStream,
			int error_code, String error_phrase, String html_msg) {
		try {
			String reply_str = "";

			reply_str = "HTTP/1.0 " + error_code + " " + error_phrase + "\r\n";
			reply_str += "Date: " + (new Date()) + "\r\n";
			reply_str += "Content-type: text/html" + "\r\n";
			reply_str += "\r\n";
			reply_str += html_msg + "\r\n";

			serverResponseOutputStream.write(reply_str.getBytes());
		} catch (SocketTimeoutException ste) {

		} catch (SocketException se) {

		} catch (Exception e) {
			AppLogger.out.printDebug(e);
		}
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A
	 * null text throws, so callers pass String.valueOf(...).
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a fixed HTTP/1.1 200 header block ending in a blank line, then hands the request and
	 * both streams to TestEcmaScript to produce the body.
	 */
	private void testReply(HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverResponseOutputStream) {

		try {
			// Status Line
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());

			// General Header
			serverResponseOutputStream
					.write("Server: firecat 0.6\r\n".getBytes());
			serverResponseOutputStream
					.write(("Date: " + (new Date()) + "\r\n").getBytes());

			// Response Header
			serverResponseOutputStream.write(("Last Modified: " + (new Date()) + "\r\n").getBytes());

			// Entity Header
			serverResponseOutputStream
					.write("Content-type: text/html\r\n".getBytes());

			// Entity Body
			serverResponseOutputStream.write("\r\n".getBytes());
			
			TestEcmaScript testEcmaScript = new TestEcmaScript();
			testEcmaScript.service(httpRequestMessage, serverRequestInputStream, serverResponseOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On each event, a request still being parsed after timeout_ms has its connection killed;
	 * otherwise a connection still being processed after the limit is logged once with its host,
	 * URI and request.
	 */
	public void processTimedEvent(TimedEvent timedEvent) {
		if (fg_parsing_request == true
				&& (this.getCurrTimeMs() - curr_http_connection_processing_start_time) > timeout_ms) {
			AppLogger.out.printlnDebug("Worker: " + this.worker_name
					+ " request parsing timedout. Killing connection...");

			// Copied to a local because processRun may set the field to null between the check and
			// the call.
			HttpsConnection conn_to_kill = curr_httpConnection;
			if (conn_to_kill != null) {
				conn_to_kill.kill();
			}

			// Cleared here so the kill is not repeated on the next event.
			fg_parsing_request = false;
		} else if (fg_processing_connection == true
				&& fg_stuck == false
				&& (this.getCurrTimeMs() - curr_http_connection_processing_start_time) > timeout_ms) {
			AppLogger.out.printlnErr("request is stuck: " + this.worker_name
					+ " http://" + hostname + "/" + normalized_uri);
			// A local copy again, because processRun resets the field to null at the start of each
			// connection.
			HttpRequestMessage stuck_msg = httpRequestMessage;
			if (stuck_msg != null) {
				stuck_msg.dump(AppLogger.out.getPrintStreamErr());
			}
			fg_stuck = true;
		}
	}

	public long getCurrTimeMs() {
		// Time comes from the motor time manager, so this needs init to have run first.
		return motorTimeManager.getCurrTimeMs();
	}
}
