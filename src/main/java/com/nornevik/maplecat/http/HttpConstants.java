package com.nornevik.maplecat.http;

/**
 * Values shared by the HTTP connections, workers and the request and response cores.
 */
public interface HttpConstants {
	/**
	 * Name of the session id cookie, and of the path parameter that carries the id in a URL
	 * (";SESSIONID=...") when the client sends no cookie.
	 */
	public static final String SESSION_ID_NAME = "SESSIONID";

	/**
	 * Charset of request and response bodies when none is given.
	 */
	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * Read timeout of a connection. A keep-alive connection that stays idle this long is closed,
	 * so it does not hold a worker.
	 */
	public static final int SO_TIMEOUT_MS = 15000;
}
