package com.nornevik.maplecat.http;

import com.nornevik.maplecat.connector.NetServer;

/**
 * An HTTP server connector. Adds the list of trusted reverse proxies to NetServer.
 */
public interface HttpServer extends NetServer {
	public void setAllowed_proxies(String allowed_proxy_comma_delimited_str);
}
