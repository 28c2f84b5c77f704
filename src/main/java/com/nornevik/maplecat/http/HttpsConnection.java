package com.nornevik.maplecat.http;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * An HttpConnection over an SSLSocket. The TLS handshake runs on the first read, while the worker
 * parses the first request.
 */
public class HttpsConnection extends HttpConnection {

	public HttpsConnection(SSLSocket sslSocket) throws IOException {
		super(sslSocket);
	}
}
