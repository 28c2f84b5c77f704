package com.nornevik.maplecat.http.w3c;

import com.nornevik.maplecat.http.HttpConnection;
import com.nornevik.maplecat.http.HttpsConnection;
import com.nornevik.maplecat.logger.AppLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import jp.nihonsoft.util.ObjQueue;
import jp.nihonsoft.util.StdThread;

/**
 * Accepts sockets on the server socket and puts them on the connection queue that the workers
 * take from. A socket from an SSL server socket becomes an HttpsConnection.
 */
public class W3cHttpConnectionReceptor extends StdThread {
	private ServerSocket serverSocket = null;

	private ObjQueue httpConnectionQueue = null;

	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public void setHttpConnectionQueue(ObjQueue httpConnectionQueue) {
		this.httpConnectionQueue = httpConnectionQueue;
	}

	protected boolean processRun() {
		Socket socket = null;
		try {
			socket = serverSocket.accept();
		} catch (IOException ioe) {
			// A closed server socket (the server is rebuilding or shutting down) fails here; the
			// server passivates or shuts down this thread next.
			if (!serverSocket.isClosed()) {
				AppLogger.out.printlnWarn("W3cHttpConnectionReceptor: accept failed: " + ioe);
			}
			return true;
		}
		try {
			HttpConnection httpConnection;
			if (socket instanceof SSLSocket) {
				httpConnection = new HttpsConnection((SSLSocket)socket);
			} else {
				httpConnection = new HttpConnection(socket);
			}
			httpConnectionQueue.put(httpConnection);
		} catch (IOException ioe) {
			// The peer went away before its streams could be opened.
			try {
				socket.close();
			} catch (IOException ioe2) {
			}
		}
		return true;
	}
}
