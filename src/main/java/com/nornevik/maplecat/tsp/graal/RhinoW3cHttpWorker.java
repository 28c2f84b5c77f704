/*
 * Serves HTTP on a worker thread: each processRun call takes one connection from a new-connection
 * or keep-alive queue, parses the request with the W3C MimeParser, builds request and response
 * cores from copies of the init attributes, and dispatches through the weppli context chosen by
 * hostname and normalized URI. Afterwards the connection is either queued for keep-alive or
 * drained and closed, and failures are answered with a small HTML error page or just closed.
 * processTimedEvent reads the per-connection flags, start time and current connection that
 * processRun sets, to kill a connection whose parsing runs past the timeout and to report a stuck
 * request once. init must run first, since processRun relies on the managers and attribute
 * template it stores.
 */
package com.nornevik.maplecat.tsp.graal;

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

public class RhinoW3cHttpWorker extends StdThread implements
		IRebuildableObj, HttpConstants, ITimedEventListener {
	/**
	 * Template attributes from init; each request takes its own createCopy of it before adding
	 * per-request entries.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Set only after init succeeds, so later init calls are ignored.
	 */
	private boolean fg_class_inited = false;
	ObjQueue httpConnectionQueue = null;
	ObjQueue httpConnectionQueueKeepAlive = null;
	/**
	 * Queue that supplied the previous connection; getNextHttpConnection uses it to switch which
	 * queue it tries first. It starts null, so the first call prefers httpConnectionQueue.
	 */
	ObjQueue last_processed_connQueue = null;
	private MotorManager motorManager = null;
	private HostManager hostManager = null;
	private MotorTimeManager motorTimeManager = null;
	String worker_name = "Anonymous Worker";
	String worker_scheme = "http";
	/**
	 * Limit in milliseconds on time elapsed since curr_http_connection_processing_start_time,
	 * checked by processTimedEvent.
	 */
	int timeout_ms = 60000;
	Context jsContext = null;
	/**
	 * True only while blocked in getNextHttpConnection.
	 */
	boolean fg_waiting_for_connection = false;
	boolean fg_processing_connection = false;
	/**
	 * True only around mimeParser.parse; while it is set, processTimedEvent kills the connection
	 * on timeout instead of just reporting it.
	 */
	boolean fg_parsing_request = false;
	HttpConnection curr_httpConnection = null;
	/**
	 * Taken from the motorTimeManager clock, the same clock processTimedEvent compares against.
	 */
	long curr_http_connection_processing_start_time = 0;
	private StrVector allowedProxies = null;
	String hostname = "";
	String normalized_uri = "";
	/**
	 * Stops processTimedEvent from reporting the same stuck connection more than once; processRun
	 * resets it for each connection.
	 */
	boolean fg_stuck = false;
	/**
	 * Null until parsing succeeds; read by the error path and by the stuck-request dump.
	 */
	HttpRequestMessage httpRequestMessage = null;

	/**
	 * Resolves the motor manager with the "privilege_key_obj" attribute, then its host and time
	 * managers. A NullPointerException from any step becomes ConfigRtException and fg_class_inited
	 * stays false, so init can be called again.
	 */
	public void init(AttrContext attrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = attrContext;

				try {
					motorManager = Motor.getMotorManager(attrContext.getAttr("privilege_key_obj"));
					hostManager = motorManager.getHostManager();
					motorTimeManager = motorManager.getMotorTimeManager();
					// Context.enter binds a Rhino context to the thread calling init; shutdown's
					// Context.exit releases the context of the thread that calls it.
					jsContext = Context.enter();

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
	 * Until this is called allowedProxies stays null, and that value is what each request core
	 * receives.
	 */
	public void setAllowed_proxy_arr(String allowed_proxy_arr[]) {
		this.allowedProxies = new StrVector(allowed_proxy_arr);
	}

	public void rebuild() {
	}

	public void kill() {
		// nothing to do
	}
	
	/**
	 * Leaves the Rhino context before the StdThread shutdown.
	 */
	public void shutdown() {
		Context.exit();
		super.shutdown();
	}

	/**
	 * Handles exactly one connection per call and returns true.
	 */
	protected boolean processRun() {
		HttpConnection httpConnection = null;
		fg_waiting_for_connection = true;
		httpConnection = getNextHttpConnection();
		fg_waiting_for_connection = false;

		OutputStream serverResponseOutputStream = null;

		try {
			fg_processing_connection = true;
			// Per-connection state is reset before any read, so the timeout is measured from here
			// and a stale stuck flag or request is never reported for this connection.
			curr_http_connection_processing_start_time = getCurrTimeMs();
			fg_stuck = false;
			httpRequestMessage = null;
			curr_httpConnection = httpConnection;

			InputStream serverRequestInputStream = httpConnection
					.getInputStream();
			serverResponseOutputStream = httpConnection.getOutputStream();

			MimeParser mimeParser = new MimeParser(serverRequestInputStream,
					new MimeParserRequestFactory());

			fg_parsing_request = true;
			httpRequestMessage = (HttpRequestMessage)mimeParser.parse();
			fg_parsing_request = false;

			HttpReplyMessage httpResponseMessage = new HttpReplyMessage();

			// has_body becomes true only when a Transfer-Encoding header is present; a
			// Content-Length alone does not set it.
			boolean has_body = false;

			String transfer_encoding[] = httpRequestMessage
					.getTransferEncoding();

			if (transfer_encoding != null) {
				has_body = true;
			}

			// set up request and response
			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = new W3cFirecatHttpWebletRequestCore();
			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore = new W3cFirecatHttpWebletResponseCore();

			// The response core gets the reply message and output stream from its own attribute
			// copy.
			AttrContext temp_initAttrContext = initAttrContext
					.createCopy();
			temp_initAttrContext.setAttr("w3cHttpResponseMessage",
					httpResponseMessage);
			temp_initAttrContext
					.setAttr("serverOutputStream", serverResponseOutputStream);
			w3cFirecatHttpWebletResponseCore
					.init(temp_initAttrContext);

			// A second fresh copy keeps request attributes out of the response core's context.
			// Ports are stored as strings through + "".
			temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("w3cHttpRequestMessage",
					httpRequestMessage);
			temp_initAttrContext.setAttr("serverInputStream",
					serverRequestInputStream);
			temp_initAttrContext.setAttr("CONNECTING_ADDR",  httpConnection.getConnecting_addr() );
			temp_initAttrContext.setAttr("CONNECTING_PORT",  httpConnection.getConnecting_port() + "" );
			temp_initAttrContext.setAttr("CONNECTING_HOST",  httpConnection.getConnecting_host() );
			temp_initAttrContext.setAttr("LOCAL_ADDR",  httpConnection.getLocal_addr() );
			temp_initAttrContext.setAttr("LOCAL_PORT",  httpConnection.getLocal_port() + "" );
			AppLogger.out.printlnDebug("CONNECTING_ADDR: " + httpConnection.getConnecting_addr() );
			AppLogger.out.printlnDebug("CONNECTING_PORT: " + httpConnection.getConnecting_port() );
			AppLogger.out.printlnDebug("CONNECTING_HOST: " + httpConnection.getConnecting_host() );
			AppLogger.out.printlnDebug("LOCAL_ADDR: " + httpConnection.getLocal_addr() );
			AppLogger.out.printlnDebug("LOCAL_PORT: " + httpConnection.getLocal_port() );
			
			temp_initAttrContext
					.setAttr("allowedProxies", allowedProxies);
			temp_initAttrContext.setAttr("req_scheme", worker_scheme);
			w3cFirecatHttpWebletRequestCore
					.init(temp_initAttrContext);

			// Runs after the request core's init so the response is configured from an initialised
			// request.
			w3cFirecatHttpWebletResponseCore
					.configureWithRequest(w3cFirecatHttpWebletRequestCore);

			hostname = w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri = w3cFirecatHttpWebletRequestCore.getNormalized_uri();
			
			AppLogger.out.printlnDebug("hostname: " + hostname);
			AppLogger.out.printlnDebug("normalized_uri: " + normalized_uri);

			// handle request
			if (!hostname.equals("")) {

				HostContextCore hostContextCore = hostManager
						.getHostContextCoreForHostname(hostname);
				// An unknown hostname falls back to the default host context.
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

System.out.println("START Before mapInitReqUri");				
WebUtils.emit(System.out, curr_webUri);		
System.out.println("END Before mapInitReqUri");		
				
				// mapInitReqUri receives the same WebUri object that is then used to pick the
				// dispatcher.
				weppliContextCore.mapInitReqUri(curr_webUri);

System.out.println("START After mapInitReqUri");				
WebUtils.emit(System.out, curr_webUri);		
System.out.println("END After mapInitReqUri");	

				IInternalRequestDispatcher internalRequestDispatcherImpl = weppliContextCore
						.getInternalRequestDispatcher(curr_webUri, true,
								false);

				internalRequestDispatcherImpl.invoke(
						new HttpWebletRequestProxy(
								w3cFirecatHttpWebletRequestCore),
						new HttpWebletResponseProxy(
								w3cFirecatHttpWebletResponseCore));

				// The response is ended and flushed before deciding whether the connection stays
				// open.
				w3cFirecatHttpWebletResponseCore.endResponse();
				serverResponseOutputStream.flush();

				// Keep-alive requires both a persistable request and a valid connection; the
				// streams stay open and the connection waits in the keep-alive queue.
				if (w3cFirecatHttpWebletRequestCore
						.isPersistableConnection()
						&& httpConnection.getIs_valid()) {
					httpConnectionQueueKeepAlive.put(httpConnection);
				} else {
					// available() counts only bytes readable without blocking, so just the
					// already-buffered leftover input is skipped before closing.
					int left_over_len = serverRequestInputStream.available();
					if (left_over_len > 0) {
						serverRequestInputStream.skip(left_over_len);
					}
					serverRequestInputStream.close();
					serverResponseOutputStream.close();
					this.closeHttpConnection(httpConnection);
				}

			} else {
				serverResponseOutputStream.flush();
				int left_over_len = serverRequestInputStream.available();
				if (left_over_len > 0) {
					serverRequestInputStream.skip(left_over_len);
				}
				serverRequestInputStream.close();
				serverResponseOutputStream.close();
				this.closeHttpConnection(httpConnection);
			}
		} catch(SocketTimeoutException ste) {
			this.closeHttpConnection(httpConnection);
		} catch (HttpParserException hpe) {
			this.closeHttpConnection(httpConnection);
		} catch(SocketException se) {
			this.closeHttpConnection(httpConnection);
		} catch (Exception e) {
			// Other exceptions are classified by cause: a SocketException cause only closes; a
			// RhinoJsFilterScriptException cause gets a 500 with the script's HTML message;
			// anything else gets a 400 with the escaped message. String.valueOf turns a null
			// message into "null", so escapeHtml never sees null.
			Throwable causeException = e.getCause();
			if(causeException instanceof SocketException) {
				this.closeHttpConnection(httpConnection);
			} else {
				// Errors while writing the error page are ignored so the logging and close below
				// still run.
				try {
					if (serverResponseOutputStream != null) {
						if (causeException instanceof RhinoJsFilterScriptException) {
							this.sendErrorRequest(serverResponseOutputStream, 
									500, "Internal Server Error", 
									((RhinoJsFilterScriptException)causeException).getHtmlMessage());
						} else {
							this.sendBadRequest(serverResponseOutputStream,
									"Exception Occurred:<br />" + escapeHtml(String.valueOf(e.getMessage())));						
						}
						serverResponseOutputStream.close();
					}
				} catch (Exception e2) {
				}

				AppLogger.out.printlnWarn("********** Exception Occured **********");
				AppLogger.out.printlnWarn("Exception occured in w3cHttpWorker, CONNECTING_ADDR: " 
						+ httpConnection.getConnecting_addr() + " TIME: " 
						+ (new Date()));
				// The connection is closed before logging; the raw request is dumped only if
				// parsing had finished.
				this.closeHttpConnection(httpConnection);
				try {
					if(httpRequestMessage != null) {
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out.getPrintStreamWarn());
					}
				} catch(Exception e2) {}
				AppLogger.out.printlnDebug("++++++++++ "
						+ "RhinoW3cHttpWorker sendErrorRequest +++++++++++++");
				AppLogger.out.printWarn(e);
				AppLogger.out.printlnWarn("/********* Exception Occured **********");
			}
		}

		// Cleared after every handled outcome so processTimedEvent stops watching this connection.
		fg_processing_connection = false;
		curr_httpConnection = null;

		return true;
	}

	/**
	 * Switches preference by the previous source: after a new connection it tries keep-alive
	 * first, otherwise new first. get may still return null after size() > 0, and then the other
	 * queue is tried. If both yield nothing it blocks on httpConnectionQueue only, so a keep-alive
	 * connection queued during that wait is picked up on a later call.
	 */
	private HttpConnection getNextHttpConnection() {
		Object ret_conn = null;

		if (last_processed_connQueue == httpConnectionQueue) {
			AppLogger.out
					.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");

			if (this.httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = this.httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpConnection) ret_conn;
				}
			}

			if (this.httpConnectionQueue.size() > 0) {
				ret_conn = this.httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpConnection) ret_conn;
				}
			}

			AppLogger.out
					.printlnVerb("Worker: " + worker_name + " entering blocking get...");
			ret_conn = this.httpConnectionQueue.blockingGet();
			AppLogger.out
					.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return (HttpConnection) ret_conn;

		} else {
			AppLogger.out
					.printlnVerb("Trying to fetch from httpConnectionQueue...");
			// trying to get next connection in queue

			if (this.httpConnectionQueue.size() > 0) {
				ret_conn = this.httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpConnection) ret_conn;
				}
			}

			if (this.httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = this.httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpConnection) ret_conn;
				}
			}

			AppLogger.out
					.printlnVerb("Worker: " + worker_name + " entering blocking get...");
			ret_conn = this.httpConnectionQueue.blockingGet();
			AppLogger.out
					.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return (HttpConnection) ret_conn;
		}
	}

	/**
	 * close runs before reuse.
	 */
	private void closeHttpConnection(HttpConnection httpConnection) {
		httpConnection.close();
		httpConnection.reuse();
	}

	public void destroy() {
		// doesn't need to do anything
	}

	/**
	 * Escapes the five HTML-special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". The text must not be null.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends a 400 with a fixed body.
	 */
	private void sendBadRequest(OutputStream serverResponseOutputStream) {
		this.sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request", "400 Bad Request." );
	}

	private void sendBadRequest(OutputStream serverResponseOutputStream,
			String html_msg) {
		this.sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request", html_msg );
	}
	
	/**
	 * Writes an HTTP/1.0 reply with Date, Content-type and the HTML body, and no Content-Length.
	 * For example, (500, "Internal Server Error", "x") writes the status line "HTTP/1.0 500
	 * Internal Server Error", the two headers, a blank line and "x". getBytes uses the platform
	 * default charset. Socket errors are dropped silently and other failures are logged at debug
	 * level.
	 */
	private void sendErrorRequest(OutputStream serverResponseOutputStream,
			int error_code,
			String error_phrase,
			String html_msg) {
		try {
			String reply_str = "";

			reply_str = "HTTP/1.0 " + error_code + " " + error_phrase + "\r\n"
					+ "Date: " + (new Date()) + "\r\n"
					+ "Content-type: text/html" + "\r\n" + "\r\n" + html_msg
					+ "\r\n";

			serverResponseOutputStream.write(reply_str.getBytes());
		} catch(SocketTimeoutException ste) {
		} catch(SocketException se) {
		} catch (Exception e) {
			AppLogger.out.printDebug(e);
		}
	}

	/**
	 * Writes fixed 200 headers, then lets TestEcmaScript write the body from the parsed request.
	 */
	private void testReply(HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverResponseOutputStream) {
		try {
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
			serverResponseOutputStream.write("Server: firecat 0.6\r\n"
					.getBytes());
			serverResponseOutputStream.write(("Date: " + (new Date()) + "\r\n")
					.getBytes());
			serverResponseOutputStream.write(("Last Modified: "
					+ (new Date()) + "\r\n").getBytes());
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
	 * With timeout_ms 60000, start 1000 and now 61500, the elapsed 60500 exceeds the limit: while
	 * parsing, the connection is killed and the parsing flag cleared; otherwise, while processing
	 * and not yet flagged, the request is logged and dumped once. The connection and message are
	 * read into locals so the null check and the use see the same value even if processRun clears
	 * the field in between.
	 */
	public void processTimedEvent(TimedEvent timedEvent) {
		if (this.fg_parsing_request
				&& (this.getCurrTimeMs() - this.curr_http_connection_processing_start_time) > this.timeout_ms) {

			AppLogger.out.printlnDebug("Worker: "
					+ this.worker_name
					+ " request parsing timedout. Killing connection...");

			HttpConnection conn_to_kill = this.curr_httpConnection;
			if (conn_to_kill != null) {
				conn_to_kill.kill();
			}

			this.fg_parsing_request = false;

		} else if (this.fg_processing_connection
				&& !this.fg_stuck
				&& (this.getCurrTimeMs() - this.curr_http_connection_processing_start_time) > this.timeout_ms) {
			// do not kill, just note that it is stuck

			AppLogger.out.printlnErr("request is stuck: " + this.worker_name + " http://"
					+ this.hostname + "/" + this.normalized_uri );
			HttpRequestMessage stuck_msg = this.httpRequestMessage;
			if (stuck_msg != null) {
				stuck_msg.dump(AppLogger.out.getPrintStreamErr());
			}
			this.fg_stuck = true;
		}

	}

	/**
	 * Depends on motorTimeManager, which init sets.
	 */
	public long getCurrTimeMs() {
		return motorTimeManager.getCurrTimeMs();
	}
}
