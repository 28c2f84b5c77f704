/*
 * Runs a worker thread that takes HTTPS connections from two shared queues, parses one request per
 * call of processRun with the W3C MIME parser, and wraps the request and reply in weblet request
 * and response cores. It routes each request by host name and normalized URI to a dispatcher, then
 * returns the connection to the keep-alive queue or closes it. init and both queue setters must
 * run before processRun, which copies initAttrContext, uses the host manager and reads both
 * queues. processTimedEvent reads the flags, start time and current connection that processRun
 * sets. It kills a connection whose request parse exceeds timeout_ms, or logs a long-running
 * request once.
 */
package com.nornevik.maplecat.nsp.rhino;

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

public class RhinoW3cHttpsWorker extends StdThread 
						implements IRebuildableObj, HttpConstants, ITimedEventListener 
{
	/**
	 * Base attributes set once by init; processRun takes a createCopy of it for each request and
	 * response core.
	 */
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;
	/**
	 * Queue of new connections; it is the only queue getNextHttpConnection ever blocks on.
	 */
	ObjQueue httpConnectionQueue = null;
	/**
	 * Queue that receives connections processRun puts back after a persistent request, and that
	 * getNextHttpConnection also polls.
	 */
	ObjQueue httpConnectionQueueKeepAlive = null;

	/**
	 * Records which queue the last connection came from, so getNextHttpConnection can switch
	 * priority; it is null at first, so the first call checks the normal queue first.
	 */
	ObjQueue last_processed_connQueue = null;

	private MotorManager motorManager = null;
	private HostManager hostManager = null;
	private MotorTimeManager motorTimeManager = null;
	
	String worker_name = "Anonymous Worker";
	String worker_scheme = "https";
	/**
	 * Limit in milliseconds that processTimedEvent compares against the time elapsed since
	 * processing of the current connection began.
	 */
	int timeout_ms = 60 * 1000;
	
	Context jsContext = null;

	/**
	 * State flags written by processRun and read by processTimedEvent and the
	 * isWaitingForConnection and isProcessingConnection getters.
	 */
	boolean fg_waiting_for_connection = false;
	boolean fg_processing_connection = false;
	boolean fg_parsing_request = false;
	/**
	 * Current connection and its start time, kept so processTimedEvent can kill it or time it.
	 */
	HttpsConnection curr_httpConnection = null;
	long curr_http_connection_processing_start_time = 0;
	
	/**
	 * Passed to every request core under "allowedProxies"; stays null until setAllowed_proxy_arr
	 * is called.
	 */
	private StrVector allowedProxies = null;

	/**
	 * Host name and URI of the current request, kept for the stuck-request log line; fg_stuck
	 * limits that log to once per request.
	 */
	String hostname = "";
	String normalized_uri = "";
	boolean fg_stuck = false;
	
	/**
	 * Last parsed request, reset to null for each connection so the error log and stuck dump never
	 * show a previous request.
	 */
	HttpRequestMessage httpRequestMessage = null;

	@Override
	public void init(AttrContext initContext ) 
	{
		// Guarded and synchronized so that only the first init call sets up the managers.
		synchronized (this) {
			// If the privilege key or a manager is missing, the NullPointerException becomes a
			// ConfigRtException before fg_class_inited is set, so a later init call tries again.
			if (!fg_class_inited) {
				initAttrContext = initContext;
				
				// Get the References to MotorManager and HostManager
				try {
					motorManager 		= Motor.getMotorManager(initContext.getAttr("privilege_key_obj"));
					hostManager 		= motorManager.getHostManager();
					motorTimeManager	= motorManager.getMotorTimeManager();
				}
				catch (NullPointerException npe) {
					throw new ConfigRtException("Bad config", npe);
				}
				fg_class_inited = true;
			}
		}
	}

	/**
	 * @return the fg_waiting_for_connection
	 */
	public boolean isWaitingForConnection() {
		return fg_waiting_for_connection;
	}

	/**
	 * @return the fg_processing_connection
	 */
	public boolean isProcessingConnection() {
		return fg_processing_connection;
	}

	/**
	 * @return the timeout_ms
	 */
	public int getTimeout_ms() {
		return timeout_ms;
	}

	/**
	 * @return the worker_name
	 */
	public String getWorker_name() {
		return worker_name;
	}

	/**
	 * @param worker_name the worker_name to set
	 */
	public void setWorker_name(String worker_name) {
		this.worker_name = worker_name;
	}

	/**
	 * Ignored; the timeout stays at its default.
	 */
	public void setTimeout_ms(int timeout_ms) {
	}

	/**
	 * @return the httpConnectionQueue
	 */
	public ObjQueue getHttpConnectionQueue() {
		return httpConnectionQueue;
	}

	/**
	 * @param httpConnectionQueue the httpConnectionQueue to set
	 */
	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue) {
		this.httpConnectionQueue = httpConnectionQueue;
	}

	/**
	 * @return the httpConnectionQueueKeepAlive
	 */
	public ObjQueue getHttpConnectionQueueKeepAlive() {
		return httpConnectionQueueKeepAlive;
	}

	/**
	 * @param httpConnectionQueueKeepAlive the httpConnectionQueueKeepAlive to set
	 */
	public void setHttpConnectionQueueKeepAlive(
			ObjQueue httpConnectionQueueKeepAlive) {
		this.httpConnectionQueueKeepAlive = httpConnectionQueueKeepAlive;
	}

	/**
	 * @param allowed_proxy_arr the allowed_proxy_arr to set
	 */
	public void setAllowed_proxy_arr(String[] allowed_proxy_arr) 
	{
		allowedProxies = new StrVector(allowed_proxy_arr);
	}
	
	@Override
	public void rebuild() {
	}

	public void kill() {
	}

	@Override
	public void shutdown() 
	{
		super.shutdown();
	}
	
	protected boolean processRun() 
	{
		HttpsConnection httpConnection = null;
		// Stays true while the worker may block inside getNextHttpConnection, so
		// isWaitingForConnection reports an idle worker.
		fg_waiting_for_connection = true;
		
		//Get an HTTP Connection
		httpConnection = getNextHttpConnection();
		
		fg_waiting_for_connection = false;
		
		OutputStream serverResponseOutputStream = null;

		try {
			// Per-connection state is reset here; the start time is the reference for both checks
			// in processTimedEvent.
			fg_stuck = false;
			fg_processing_connection = true;
			curr_http_connection_processing_start_time = getCurrTimeMs();
			httpRequestMessage = null;
			curr_httpConnection = httpConnection;
			

			InputStream serverRequestInputStream = httpConnection.getInputStream();
			serverResponseOutputStream = httpConnection.getOutputStream();

			MimeParser mimeParser = new MimeParser(serverRequestInputStream, new MimeParserRequestFactory());
			// Marks the window in which processTimedEvent may kill the connection for a slow
			// request parse.
			fg_parsing_request = true;
			
			// Parse the HTTP Request
			httpRequestMessage = (HttpRequestMessage)mimeParser.parse();
			
			fg_parsing_request = false;
			
			HttpReplyMessage httpResponseMessage = new HttpReplyMessage();
			
			boolean has_body = false;
			
			String[] transfer_encoding = httpRequestMessage.getTransferEncoding();
			if (transfer_encoding != null) {
				has_body = true;
			}
			

			W3cFirecatHttpWebletRequestCore w3cFirecatHttpWebletRequestCore = 
				new W3cFirecatHttpWebletRequestCore();

			W3cFirecatHttpWebletResponseCore w3cFirecatHttpWebletResponseCore = 
				new W3cFirecatHttpWebletResponseCore();
			
			// The response core gets its own createCopy of the base context, holding the reply
			// message and output stream; the request core gets a second copy further down.
			AttrContext temp_initAttrContext 	= initAttrContext.createCopy();
			
			temp_initAttrContext.setAttr("w3cHttpResponseMessage", httpResponseMessage);	
			temp_initAttrContext.setAttr("serverOutputStream", serverResponseOutputStream);
			
			w3cFirecatHttpWebletResponseCore.init(temp_initAttrContext);
			
			temp_initAttrContext 	= initAttrContext.createCopy();
			
			temp_initAttrContext.setAttr("w3cHttpRequestMessage", httpRequestMessage);
			temp_initAttrContext.setAttr("serverInputStream", serverRequestInputStream);
			
			temp_initAttrContext.setAttr("CONNECTING_ADDR", httpConnection.getConnecting_addr());
			// Ports are stored as strings by concatenating with an empty string.
			temp_initAttrContext.setAttr("CONNECTING_PORT", "" + httpConnection.getConnecting_port());
			temp_initAttrContext.setAttr("CONNECTING_HOST", httpConnection.getConnecting_host());
			temp_initAttrContext.setAttr("LOCAL_ADDR", 		httpConnection.getLocal_addr());
			temp_initAttrContext.setAttr("LOCAL_PORT", 		"" + httpConnection.getLocal_port());
			
			AppLogger.out.printlnDebug("CONNECTING_ADDR: " + httpConnection.getConnecting_addr());
			AppLogger.out.printlnDebug("CONNECTING_PORT: " + httpConnection.getConnecting_port());
			AppLogger.out.printlnDebug("CONNECTING_HOST: " + httpConnection.getConnecting_host());
			AppLogger.out.printlnDebug("LOCAL_ADDR: " + 	httpConnection.getLocal_addr());
			AppLogger.out.printlnDebug("LOCAL_PORT: " + 	httpConnection.getLocal_port());
			
			temp_initAttrContext.setAttr("allowedProxies", allowedProxies);
			temp_initAttrContext.setAttr("req_scheme", worker_scheme);

			// Create the Weblet Request
			w3cFirecatHttpWebletRequestCore.init(temp_initAttrContext);
			
			// Runs only after the request core's init, so the response core is configured from an
			// initialized request.
			w3cFirecatHttpWebletResponseCore.configureWithRequest(w3cFirecatHttpWebletRequestCore);
			
			// Get the hostname to use
			hostname = w3cFirecatHttpWebletRequestCore.getServerName();
			normalized_uri = w3cFirecatHttpWebletRequestCore.getNormalized_uri();
			
			AppLogger.out.printlnDebug("hostname: " + hostname);
			AppLogger.out.printlnDebug("normalized_uri: " + normalized_uri);
			
			// With an empty host name no dispatch happens; the output is flushed and the
			// connection closed, and nothing here writes a reply.
			if(!hostname.equals("")) {
			
				HostContextCore hostContextCore = hostManager.getHostContextCoreForHostname(hostname);
				
				// A host name with no matching host context falls back to the default host
				// context.
				if (hostContextCore == null) {
					hostContextCore = hostManager.getDefaultHostContextCoreForHostname();
				}
				
				WeppliContextCore weppliContextCore = hostContextCore.getWeppliContextCoreForUri(normalized_uri);
				
				w3cFirecatHttpWebletRequestCore.configureWithWeppliContextCore(weppliContextCore);
						
				WebUri curr_webUri = w3cFirecatHttpWebletRequestCore.getWebUri();
				// The URI is mapped before the dispatcher is fetched for that same WebUri.
				weppliContextCore.mapInitReqUri(curr_webUri);
				
				IInternalRequestDispatcher internalRequestDispatcherImpl = weppliContextCore.getInternalRequestDispatcher(curr_webUri, true, false);
				
				internalRequestDispatcherImpl.invoke(
						new HttpWebletRequestProxy(w3cFirecatHttpWebletRequestCore), 
						new HttpWebletResponseProxy(w3cFirecatHttpWebletResponseCore));
				
				// Ending the response and then flushing means the whole reply has been written to
				// the stream before the connection's fate is decided.
				w3cFirecatHttpWebletResponseCore.endResponse();
				serverResponseOutputStream.flush();
				
				// The connection is kept only when the request allows persistence and the
				// connection is still valid; otherwise the leftover input is drained and the
				// connection closed.
				if(w3cFirecatHttpWebletRequestCore.isPersistableConnection() && 
						httpConnection.getIs_valid())
				{
					// return the connection to the keep-alive pool
					httpConnectionQueueKeepAlive.put(httpConnection);
				}
				else {
					// close the connection
					int left_over_len = serverRequestInputStream.available();
					// available counts only bytes readable without blocking, so skip discards what
					// has already arrived, not the rest of a body still in transit.
					if (left_over_len > 0) {
						serverRequestInputStream.skip(left_over_len);
					}
					serverRequestInputStream.close();
					serverResponseOutputStream.close();
					closeHttpConnection(httpConnection);
				}
			}
			else {
				serverResponseOutputStream.flush();
				//Close the HTTP Connection

				
				// Flush the remaining data from the input stream
				int left_over_len = serverRequestInputStream.available();
				if (left_over_len > 0) {
					serverRequestInputStream.skip(left_over_len);
				}
				
				serverRequestInputStream.close();
				serverResponseOutputStream.close();
				closeHttpConnection(httpConnection);
			}
		}
		catch (SocketTimeoutException ste) {
			// Timeouts, parse failures and socket errors close the connection with no reply and no
			// log.
			closeHttpConnection(httpConnection);
		}
		catch (HttpParserException hpe) {
			closeHttpConnection(httpConnection);
		}
		catch (SocketException se) {
			closeHttpConnection(httpConnection);
		}
		catch (Exception e) {
			// A socket error wrapped as the cause is also closed silently; any other failure gets
			// an error page before closing.
			Throwable causeException = e.getCause();
			if (causeException instanceof SocketException) {
				closeHttpConnection(httpConnection);
			}
			else {
				
				try {
					if( serverResponseOutputStream != null ) {			
						// A script filter error gives a 500 built from that exception's own HTML;
						// anything else gives a 400 with the message escaped. String.valueOf turns
						// a null message into "null", since escapeHtml cannot take null.
						if (causeException instanceof RhinoJsFilterScriptException) {
							sendErrorRequest(serverResponseOutputStream, 500, "Internal Server Error", 
									((RhinoJsFilterScriptException)causeException).getHtmlMessage());		
						}
						else {
							sendBadRequest(serverResponseOutputStream, 
								"Exception Occurred:<br />" + escapeHtml(String.valueOf(e.getMessage())));
						}
						// Closing the stream right after the error page ends the body, because
						// sendErrorRequest writes an HTTP/1.0 reply without Content-Length.
						serverResponseOutputStream.close();
					}
				}
				catch (Exception e_while) {
				}
				
				AppLogger.out.printlnWarn("********** Exception Occured **********");
				AppLogger.out.printlnWarn("Exception occured in w3cHttpWorker, CONNECTING_ADDR: " + 
						httpConnection.getConnecting_addr() + " TIME: " + new Date());
				closeHttpConnection(httpConnection);
				try {
					// The request is dumped only if parsing got far enough to set it.
					if (httpRequestMessage != null) {
						AppLogger.out.printlnWarn("Request received:");
						httpRequestMessage.emit(AppLogger.out.getPrintStreamWarn());
					}
				}
				catch (Exception e_while_while) {
				}
				AppLogger.out.printWarn(e);
				AppLogger.out.printlnWarn("/********* Exception Occured **********");
			}
		}
		
		// Cleared after every outcome, so processTimedEvent stops checking this connection.
		fg_processing_connection = false;
		curr_httpConnection = null;
		
		return true;
	}
	
	/**
	 * Alternates queue priority. After a connection from the normal queue, the keep-alive queue is
	 * checked first; otherwise the normal queue is checked first. For example, if the last
	 * connection came from the normal queue and each queue holds one, the keep-alive one is taken
	 * now and the normal one on the next call. A null from get, when another worker emptied the
	 * queue after the size check, falls through to the next option. When both are empty, the
	 * worker blocks only on the normal queue.
	 */
	private HttpsConnection getNextHttpConnection() {
		Object	ret_conn = null;
		
		if(last_processed_connQueue == httpConnectionQueue)
		{
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueueKeepAlive...");
			
			// retrieve from keep-alive queue
			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpsConnection)ret_conn;
				}
			}
			
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpsConnection)ret_conn;
				}
			}
			
			//Do a Blocking Get in httpConnectionQueue
			AppLogger.out.printlnVerb("Worker: " + worker_name + " entering blocking get...");		
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return (HttpsConnection)ret_conn;
		}
		else
		{
			AppLogger.out.printlnVerb("Trying to fetch from httpConnectionQueue...");
			
			// retrieve from normal queue
			if (httpConnectionQueue.size() > 0) {
				ret_conn = httpConnectionQueue.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueue;
					return (HttpsConnection)ret_conn;
				}
			}
			
			// retrieve from keep-alive queue
			if (httpConnectionQueueKeepAlive.size() > 0) {
				ret_conn = httpConnectionQueueKeepAlive.get();
				if (ret_conn != null) {
					last_processed_connQueue = httpConnectionQueueKeepAlive;
					return (HttpsConnection)ret_conn;
				}
			}
			
			//Do a Blocking Get in httpConnectionQueue
			AppLogger.out.printlnVerb("Worker: " + worker_name + " entering blocking get...");		
			ret_conn = httpConnectionQueue.blockingGet();
			AppLogger.out.printlnVerb("Worker: " + worker_name + " exit blocking get.");
			last_processed_connQueue = httpConnectionQueue;
			return (HttpsConnection)ret_conn;
		}

	}
	
	/**
	 * The connection is closed before reuse is called on it.
	 */
	private void closeHttpConnection(HttpsConnection httpConnection) {
		httpConnection.close();
		httpConnection.reuse();
	}
	
	@Override
	public void destroy() 
	{
		
	}

	private void sendBadRequest(OutputStream serverResponseOutputStream) {
		sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request", "400 Bad Request.");
	}
	
	private void sendBadRequest(OutputStream serverResponseOutputStream, String html_msg) {
		sendErrorRequest(serverResponseOutputStream, 400, "400 Bad Request", html_msg);
	}
	
	/**
	 * Writes a minimal HTTP/1.0 reply: status line, Date, Content-type text/html, a blank line,
	 * then the HTML. For example, 500 and "Internal Server Error" give the line "HTTP/1.0 500
	 * Internal Server Error". The bytes use the platform default charset. Socket errors are
	 * dropped, and other failures are logged at debug level.
	 */
	private void sendErrorRequest(OutputStream serverResponseOutputStream, int error_code
			, String error_phrase, String html_msg) {
		try {
			
			String reply_str = "";
			
			reply_str = 
				"HTTP/1.0 " + error_code + " " + error_phrase + "\r\n" +
				"Date: " + new Date() + "\r\n" +
				"Content-type: text/html" +	"\r\n" +
				"\r\n" +
				html_msg +
				"\r\n";
			
			serverResponseOutputStream.write(reply_str.getBytes());
		}
		catch (SocketTimeoutException | SocketException se) {
			
		}
		catch (Exception e) {
			AppLogger.out.printDebug(e);
		}
			
	}

	// Escapes text so it can be placed inside an HTML page
	private static String escapeHtml(String text) {
		// Only the five characters < > & " and ' are replaced; for example "a<b" becomes "a&lt;b",
		// and all other characters pass through unchanged.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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

	private void testReply(
			HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverResponseOutputStream) {
		try {
			serverResponseOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
			serverResponseOutputStream.write("Server: firecat 0.6\r\n".getBytes());
			serverResponseOutputStream.write(("Date: " + new Date() + "\r\n").getBytes());
			serverResponseOutputStream.write(("Last Modified: " + new Date() + "\r\n").getBytes());
			serverResponseOutputStream.write("Content-type: text/html\r\n".getBytes());
			
			serverResponseOutputStream.write("\r\n".getBytes());

			TestEcmaScript testEcmaScript = new TestEcmaScript();
			testEcmaScript.service(
					httpRequestMessage, serverRequestInputStream, serverResponseOutputStream);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void processTimedEvent(TimedEvent timedEvent) {
		// The parse timeout is checked first. For example, with a start time of 1000 and a current
		// time of 62000, 61000 elapsed milliseconds exceed the 60000 limit. Clearing
		// fg_parsing_request afterwards means each slow parse is killed only once.
		if (
				fg_parsing_request 
				&& getCurrTimeMs() - curr_http_connection_processing_start_time > timeout_ms
		) {
			//processing task has timed out, try to close the connection
			AppLogger.out.printlnDebug("Worker: " + worker_name + " request parsing timedout. Killing connection...");
			// The field is read into a local once, so the null check and the kill act on the same
			// value even if processRun clears the field in between.
			HttpsConnection conn_to_kill = curr_httpConnection;
			if (conn_to_kill != null) {
				conn_to_kill.kill();
			}
			fg_parsing_request = false;
		}
		else if (fg_processing_connection 
				&& !fg_stuck
				&& getCurrTimeMs() - curr_http_connection_processing_start_time > timeout_ms
			) 
		{
			// watchdog for stuck worker
			AppLogger.out.printlnErr("request is stuck: " + worker_name + " " + "http://" + hostname + "/" + normalized_uri);
			HttpRequestMessage stuck_msg = httpRequestMessage;
			if (stuck_msg != null) {
				stuck_msg.dump(AppLogger.out.getPrintStreamErr());
			}
			fg_stuck = true;
		}
	}

	public long getCurrTimeMs() {
		// motorTimeManager is null until init has run, so this and both timeout checks need init
		// first.
		return motorTimeManager.getCurrTimeMs();
	}
}
