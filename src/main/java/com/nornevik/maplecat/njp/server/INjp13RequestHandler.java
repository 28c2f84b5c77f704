package com.nornevik.maplecat.njp.server;

import com.nornevik.maplecat.njp.Njp13Request;

import java.io.OutputStream;

/**
 * Answers one NJP13 request in plain text on the connection's output stream.
 */
public interface INjp13RequestHandler {
	public void handleRequest(Njp13Request njp13Request, OutputStream serverOutputStream);
}
