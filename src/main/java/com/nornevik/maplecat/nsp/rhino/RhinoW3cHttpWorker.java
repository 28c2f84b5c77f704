/*
 * A worker that handles one pooled HTTP connection per processRun call. It takes the connection
 * from a queue of new connections or a keep-alive queue, parses the request with the W3C MIME
 * parser and wraps request and response in weblet cores. It then resolves the host and app context
 * from the server name and URI and invokes the internal dispatcher. Afterwards a persistable,
 * valid connection goes back on the keep-alive queue and any other is drained and closed. init
 * must run first, since it supplies the managers and base attributes. processTimedEvent reads the
 * flags and start time that processRun sets to catch requests that run too long.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.dispatcher.IInternalRequestDispatcher;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.host.HostManager;
import com.nornevik.maplecat.http.HttpConnection;
import com.nornevik.maplecat.http.HttpConstants;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.http.util.WebUtils;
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

public class RhinoW3cHttpWorker extends StdThread implements IRebuildableObj,
		HttpConstants, ITimedEventListener {
	/**
	 * Base attributes stored by init; processRun copies them for each request core so per-request
	 * attributes never land in this shared context.
	 */
	private AttrContext initAttrContext = null;

	/**
	 * Makes init take effect once; later calls are ignored even with a different context.
	 */
	private boolean fg_class_inited = false;

	/**
	 * Queue of new connections, and the only queue getNextHttpConnection ever blocks on.
	 */
	ObjQueue httpConnectionQueue = null;

	/**
	 * Keep-alive queue: it is polled only without blocking, and processRun returns persistable
	 * connections here.
	 */
	ObjQueue httpConnectionQueueKeepAlive = null;
	
	/**
	 * Queue that supplied the previous connection, used to alternate which queue is polled first;
	 * it starts null, so the first poll tries httpConnectionQueue first.
	 */
	ObjQueue last_processed_connQueue = null;

	private MotorManager motorManager = null;

	private HostManager hostManager = null;

	private MotorTimeManager motorTimeManager = null;

	String worker_name = "Anonymous Worker";
	
	String worker_scheme = "http";

	/**
	 * Limit in milliseconds for processTimedEvent; the setter ignores its argument, so this stays
	 * at 60000.
	 */
	int timeout_ms = 60000;

	Context jsContext = null;

	/**
	 * Set only while getNextHttpConnection runs, so isWaitingForConnection reports a worker idle
	 * in the fetch.
	 */
	boolean fg_waiting_for_connection = false;

	boolean fg_processing_connection = false;

	/**
	 * True only between the start and end of mimeParser.parse(); processTimedEvent uses it to kill
	 * slow senders.
	 */
	boolean fg_parsing_request = false;
	
	/**
	 * Connection being handled, kept so processTimedEvent can kill it; processRun clears it when
	 * done.
	 */
	HttpConnection curr_httpConnection = null;
	
	/**
	 * Start time from motorTimeManager, compared against timeout_ms in processTimedEvent.
	 */
	long curr_http_connection_processing_start_time = 0;

	private StrVector allowedProxies = null;

	/**
	 * Kept as a field so the stuck-request log line can name the host and URI.
	 */
	String hostname = "";

	String normalized_uri = "";

	/**
	 * Makes the stuck report print at most once per connection; processRun resets it for each new
	 * connection.
	 */
	boolean fg_stuck = false;

	/**
	 * Reset to null before parsing so error logs and stuck dumps never show the previous
	 * connection's request.
	 */
	HttpRequestMessage httpRequestMessage = null;

	/**
	 * Synchronized so concurrent calls set up only once. A NullPointerException while looking up
	 * managers becomes a ConfigRtException; fg_class_inited then stays false, so a later call can
	 * retry.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (fg_class_inited == false) {
				initAttrContext = p_initAttrContext;
				try {
					motorManager = Motor.getMotorManager(p_initAttrContext
							.getAttr("privilege_key_obj"));
					hostManager = motorManager.getHostManager();
					motorTimeManager = motorManager.getMotorTimeManager();
				} catch (NullPointerException npe) {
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

	// Intentionally ignored; the timeout stays at its default.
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

	public void setAllowed_proxy_arr(String[] allowed_proxy_arr) {
		// Wrapped once here and handed to every request core as the "allowedProxies" attribute; it
		// is null if never set.
		allowedProxies = new StrVector(allowed_proxy_arr);
	}

	public void rebuild() {
	}

	public void kill() {
	}

	public void shutdown() {
		super.shutdown();
	}

	/**
	 * Handles exactly one connection and always returns true. Parse, socket and timeout errors
	 * close the connection silently. Other errors try to write an error reply before closing. On
	 * success the connection is either requeued for keep-alive or drained and closed.
	 */
	protected boolean processRun() {
		HttpConnection httpConnection = null;

		fg_waiting_for_connection = true;
		httpConnection = getNextHttpConnection();
		fg_waiting_for_connection = false;
		OutputStream serverResponseOutputStream=null;
		try {
			// Per-connection state is reset before any I/O so processTimedEvent measures elapsed
			// time from this connection's start.
			fg_stuck = false;
			fg_processing_connection=true;
			curr_http_connection_processing_start_time = getCurrTimeMs();
			httpRequestMessage = null;
			curr_httpConnection = httpConnection;
			InputStream serverRequestInputStream = httpConnection
					.getInputStream();
			serverResponseOutputStream = httpConnection
					.getOutputStream();

			MimeParser mimeParser = new MimeParser(serverRequestInputStream,
					new MimeParserRequestFactory());

			HttpReplyMessage httpResponseMessage;
			
			// The flag covers only header parsing; a client that stalls here past timeout_ms has
			// its connection killed by processTimedEvent.
			fg_parsing_request=true;
			httpRequestMessage = (HttpRequestMessage) mimeParser
					.parse();
			fg_parsing_request=false;
			httpResponseMessage = new HttpReplyMessage();
			boolean has_body = false;
			String[] transfer_encoding = httpRequestMessage
					.getTransferEncoding();
			if (transfer_encoding != null) {
				has_body = true;
			}

			// *****************************************************************
			// initialization block

			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = new W3cFirecatHttpWebletRequestCore();
			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore = new W3cFirecatHttpWebletResponseCore();

			AttrContext temp_initAttrContext;

			// Web Response Obj
			temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpResponseMessage",
					httpResponseMessage);
			temp_initAttrContext
					.setAttr("serverOutputStream", serverResponseOutputStream);
			w3cFirecatHttpWebletResponseCore.init(temp_initAttrContext);

			// Web Request Obj
			temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpRequestMessage",
					httpRequestMessage);
			temp_initAttrContext.setAttr("serverInputStream",
					serverRequestInputStream);
			temp_initAttrContext.setAttr("CONNECTING_ADDR",
					httpConnection.getConnecting_addr());
			// Ports are stored as strings, for example 8080 becomes "8080".
			temp_initAttrContext.setAttr("CONNECTING_PORT", ""
					+ httpConnection.getConnecting_port());
			temp_initAttrContext.setAttr("CONNECTING_HOST",
					httpConnection.getConnecting_host());
			temp_initAttrContext.setAttr("LOCAL_ADDR",
					httpConnection.getLocal_addr());
			temp_initAttrContext.setAttr("LOCAL_PORT", ""
					+ httpConnection.getLocal_port());
			AppLogger.out.printlnDebug("CONNECTING_ADDR: "
					+ httpConnection.getConnecting_addr());
			AppLogger.out.printlnDebug("CONNECTING_PORT: "
					+ httpConnection.getConnecting_port());
			AppLogger.out.printlnDebug("CONNECTING_HOST: "
					+ httpConnection.getConnecting_host());
			AppLogger.out.printlnDebug("LOCAL_ADDR: "
					+ httpConnection.getLocal_addr());
			AppLogger.out.printlnDebug("LOCAL_PORT: "
					+ httpConnection.getLocal_port());

			temp_initAttrContext.setAttr("allowedProxies", allowedProxies);
			temp_initAttrContext.setAttr("req_scheme", worker_scheme);
			w3cFirecatHttpWebletRequestCore.init(temp_initAttrContext);

			// The response is configured from the request, so the request core must be initialised
			// first.
			w3cFirecatHttpWebletResponseCore
					.configureWithRequest(w3cFirecatHttpWebletRequestCore);

			// *****************************************************************
			hostname = w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri = w3cFirecatHttpWebletRequestCore.getNormalized_uri();

			
			AppLogger.out.printlnDebug("hostname: "+hostname);
			AppLogger.out.printlnDebug("normalized_uri: "+normalized_uri);
			
			// An empty server name sends no response; the connection is only flushed, drained and
			// closed.
			if (hostname.equals("") == false) {

				HostContextCore hostContextCore = hostManager
						.getHostContextCoreForHostname(hostname);
				// Unknown hostnames fall back to the default host context rather than failing.
				if (hostContextCore == null) {
					hostContextCore = hostManager
							.getDefaultHostContextCoreForHostname();
				}
				WeppliContextCore weppliContextCore = hostContextCore
						.getWeppliContextCoreForUri(normalized_uri);
				w3cFirecatHttpWebletRequestCore
						.configureWithWeppliContextCore(weppliContextCore);
				WebUri curr_webUri = w3cFirecatHttpWebletRequestCore.getWebUri();// temp
																					// variable
																					// for
																					// paths

				System.out.println("START Before mapInitReqUri");
				WebUtils.emit(System.out, curr_webUri);
				System.out.println("END Before mapInitReqUri");

				// mapInitReqUri changes curr_webUri in place; the same object is printed before
				// and after, and the mapped value is the one dispatched.
				weppliContextCore.mapInitReqUri(curr_webUri);

				System.out.println("START After mapInitReqUri");
				WebUtils.emit(System.out, curr_webUri);
				System.out.println("END After mapInitReqUri");

				// --- Select the weblet to process.

				IInternalRequestDispatcher internalRequestDispatcherImpl = null;

				internalRequestDispatcherImpl = weppliContextCore
						.getInternalRequestDispatcher(curr_webUri, true, false);

				internalRequestDispatcherImpl.invoke(new HttpWebletRequestProxy(
						w3cFirecatHttpWebletRequestCore),
						new HttpWebletResponseProxy(
								w3cFirecatHttpWebletResponseCore));

				// The response is ended and flushed before deciding whether the connection can be
				// reused.
				w3cFirecatHttpWebletResponseCore.endResponse();

				serverResponseOutputStream.flush();

				// Keep-alive needs both a persistable request and a still-valid connection.
				// Otherwise, bytes already available without blocking are skipped before both
				// streams and the connection are closed.
				if (w3cFirecatHttpWebletRequestCore.isPersistableConnection()
						&& httpConnection.getIs_valid()) {
					httpConnectionQueueKeepAlive.put(httpConnection);// put to
																		// queue
				} else {
					int left_over_len = serverRequestInputStream.available();
					if (left_over_len > 0) {
						serverRequestInputStream.skip(left_over_len);
					}
					serverRequestInputStream.close();
					serverResponseOutputStream.close();
					closeHttpConnection(httpConnection);
				}
			} else {// blank host name: drop the connection
				serverResponseOutputStream.flush();

				int left_over_len = serverRequestInputStream.available();
				if (left_over_len > 0) {
					serverRequestInputStream.skip(left_over_len);
				}
				serverRequestInputStream.close();
				serverResponseOutputStream.close();
				closeHttpConnection(httpConnection);
			}
		} catch (SocketTimeoutException ste) {
			closeHttpConnection(httpConnection);
		} catch (HttpParserException hpe) {
			closeHttpConnection(httpConnection);
		} catch (SocketException se) {
			closeHttpConnection(httpConnection);
		} catch (Exception e) {
			// A wrapped SocketException is treated like a direct one. Otherwise a script-filter
			// error gets a 500 with the script's own HTML, and any other error gets a 400 with the
			// HTML-escaped message. The stream is null if the failure came before getOutputStream
			// returned.
			Throwable causeException=e.getCause();
			if (causeException instanceof SocketException) {
				closeHttpConnection(httpConnection);
			} else {
				try {
					if (serverResponseOutputStream != null) {
						if (causeException instanceof RhinoJsFilterScriptException) {
							sendErrorRequest(serverResponseOutputStream, 500,
									"Internal Server Error", ((RhinoJsFilterScriptException) causeException).getHtmlMessage());
						} else {
							sendBadRequest(serverResponseOutputStream,
									"Exception Occurred:<br />" + escapeHtml(e.getMessage()));
						}
						serverResponseOutputStream.close();
					}
				} catch (Exception e1) {
				}
				AppLogger.out.printlnWarn("********** Exception Occured **********");
				AppLogger.out.printlnWarn("Exception occured in w3cHttpWorker, CONNECTING_ADDR: "+httpConnection.getConnecting_addr()+" TIME: "+new Date());
				// The connection is closed after the reply attempt so the error page has a chance
				// to be written first.
				closeHttpConnection(httpConnection);
				try {
					if (httpRequestMessage != null) {
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out.getPrintStreamWarn());
					}
				} catch (Exception e1) {
				}
				AppLogger.out.printlnDebug("++++++++++ RhinoW3cHttpWorker sendErrorRequest +++++++++++++");
				AppLogger.out.printWarn(e);
				AppLogger.out.printlnWarn("/********* Exception Occured **********");
			}
		}
		// Reached after every caught outcome, so a timed event can no longer count this connection
		// as in progress.
		fg_processing_connection = false;
		curr_httpConnection = null;
		return true;
	}

	/**
	 * Alternates priority between the two queues. After a connection from the new queue it tries
	 * keep-alive first, and otherwise new first. If both are empty, or a get returns null, it
	 * blocks on the new queue only, so waiting keep-alive connections are picked up on the next
	 * call after that.
	 */
	private HttpConnection getNextHttpConnection() {
		Object ret_conn = null;

		if (last_processed_connQueue==httpConnectionQueue) {
			
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");
			// ---------- === First, checks for keepalive queue ===
			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue=httpConnectionQueueKeepAlive;
					return (HttpConnection) ret_conn;
				}
			}

			// ---------- === Then, checks for non-keepalive queue ===
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue=httpConnectionQueue;
					return (HttpConnection) ret_conn;
				}
			}

			// ---------- === Then, use BlockingGet() ===
			AppLogger.out.printlnVerb("Worker: "+worker_name+" entering blocking get...");
			ret_conn = httpConnectionQueue.blockingGet();// always get this queue
			AppLogger.out.printlnVerb("Worker: "+worker_name+" exit blocking get.");
			last_processed_connQueue=httpConnectionQueue;
			return (HttpConnection) ret_conn;
			
		} else {// start from non-keep-alive queue instead.

			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueue...");
			// ---------- === First, for non-keepalive queue ===
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue=httpConnectionQueue;
					return (HttpConnection) ret_conn;
				}
			}

			// ---------- === Then, checks for keepalive queue ===
			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue=httpConnectionQueueKeepAlive;
					return (HttpConnection) ret_conn;
				}
			}

			// ---------- === Then, use BlockingGet() ===
			AppLogger.out.printlnVerb("Worker: "+worker_name+" entering blocking get...");
			ret_conn = httpConnectionQueue.blockingGet();// always get this queue
			AppLogger.out.printlnVerb("Worker: "+worker_name+" exit blocking get.");
			last_processed_connQueue=httpConnectionQueue;
			return (HttpConnection) ret_conn;
		}
	}

	private void closeHttpConnection(HttpConnection httpConnection) {
		// The connection is closed before reuse so its pooled object is reset only after its
		// socket is released.
		httpConnection.close();
		httpConnection.reuse();
	}

	public void destroy() {
	}

	private static String escapeHtml(String text) {
		// A null message becomes "null" rather than throwing. For example, "a<b & 'c'" becomes
		// "a&lt;b &amp; &#39;c&#39;".
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void sendBadRequest(OutputStream serverResponseOutputStream) {
		sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request",
				"400 Bad Request.");
	}

	private void sendBadRequest(OutputStream serverResponseOutputStream,
			String html_msg) {
		sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request",
				html_msg);
	}

	/**
	 * Writes a bare HTTP/1.0 reply with no Content-Length, so the client reads the body until the
	 * caller closes the stream. For example, code 500 with phrase "Internal Server Error" produces
	 * the status line "HTTP/1.0 500 Internal Server Error". Bytes use the platform default
	 * charset. Socket errors are swallowed and others are logged at debug level.
	 */
	private void sendErrorRequest(OutputStream serverResponseOutputStream,
			int error_code, String error_phrase, String html_msg) {
		try {
			String reply_str = "";
			reply_str = "HTTP/1.0 " + error_code + " " + error_phrase + "\r\n"
					+ "Date: " + new Date() + "\r\n"
					+ "Content-type: text/html" + "\r\n" + "\r\n" + html_msg
					+ "\r\n";
			serverResponseOutputStream.write(reply_str.getBytes());
		} catch (java.net.SocketTimeoutException e) {
		} catch (java.net.SocketException e2) {
		} catch (Exception e3) {
			AppLogger.out.printDebug(e3);
		}
	}

	/**
	 * Writes fixed 200 OK headers, then lets TestEcmaScript produce the body from the parsed
	 * request; errors are only printed.
	 */
	private void testReply(HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverResponseOutputStream) {
		try {
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
			serverResponseOutputStream.write("Server: firecat 0.6\r\n"
					.getBytes());
			serverResponseOutputStream.write(("Date: " + new Date() + "\r\n")
					.getBytes());
			serverResponseOutputStream.write(("Last Modified: " + new Date() + "\r\n").getBytes());
			serverResponseOutputStream.write("Content-type: text/html\r\n"
					.getBytes());
			serverResponseOutputStream.write("\r\n".getBytes());

			TestEcmaScript testEcmaScript = new TestEcmaScript();
			testEcmaScript.service(httpRequestMessage, serverRequestInputStream,
					serverResponseOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two checks, in order. If parsing has run longer than timeout_ms (for example started at
	 * 10000 with now at 70001, elapsed 60001), the connection is killed and the flag is cleared so
	 * it is killed only once. Otherwise, an over-long request that is still processing is logged
	 * once and its message dumped.
	 */
	public void processTimedEvent(TimedEvent timedEvent) {
		if (fg_parsing_request
				&& getCurrTimeMs() - curr_http_connection_processing_start_time > timeout_ms) {
			AppLogger.out.printlnDebug("Worker: "+worker_name+" request parsing timedout. Killing connection...");
			// Copied to a local first because processRun clears curr_httpConnection when it
			// finishes.
			HttpConnection conn_to_kill = curr_httpConnection;
			if (conn_to_kill != null) {
				conn_to_kill.kill();
			}
			fg_parsing_request = false;
		} else if (fg_processing_connection
				&& fg_stuck == false
				&& getCurrTimeMs() - curr_http_connection_processing_start_time > timeout_ms) {
			AppLogger.out.printlnErr("request is stuck: "+worker_name+" http://"+hostname+"/"+normalized_uri);
			HttpRequestMessage stuck_msg = httpRequestMessage;
			if (stuck_msg != null) {
				stuck_msg.dump(AppLogger.out.getPrintStreamErr());
			}
			fg_stuck = true;
		} 
	}
	
	/**
	 * Relies on motorTimeManager, which exists only after init has run.
	 */
	public long getCurrTimeMs() {
		return motorTimeManager.getCurrTimeMs();
	}
}
