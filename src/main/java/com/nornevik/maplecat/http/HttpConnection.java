package com.nornevik.maplecat.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.nihonsoft.util.IReusableObj;

/**
 * One accepted socket. Its buffered streams stay the same for the whole keep-alive life of the
 * connection, so bytes the parser has read ahead are not lost between requests.
 */
public class HttpConnection implements IReusableObj {
	protected Socket socket = null;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;

	protected boolean fg_is_valid = false;

	String connecting_addr = null;
	int connecting_port = 0;
	String connecting_host = null;
	String local_addr = null;
	int local_port = 0;

	public HttpConnection(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(HttpConstants.SO_TIMEOUT_MS);
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());

		InetSocketAddress remoteAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
		connecting_addr = remoteAddress.getAddress().getHostAddress();
		connecting_port = remoteAddress.getPort();
		// getHostString() does no reverse DNS lookup.
		connecting_host = remoteAddress.getHostString();
		local_addr = socket.getLocalAddress().getHostAddress();
		local_port = socket.getLocalPort();

		fg_is_valid = true;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public String getConnecting_addr() {
		return connecting_addr;
	}

	public int getConnecting_port() {
		return connecting_port;
	}

	public String getConnecting_host() {
		return connecting_host;
	}

	public String getLocal_addr() {
		return local_addr;
	}

	public int getLocal_port() {
		return local_port;
	}

	/**
	 * True while the connection may serve another request: not closed, killed or reset.
	 */
	public boolean getIs_valid() {
		return fg_is_valid && socket != null && !socket.isClosed() && !socket.isInputShutdown();
	}

	/**
	 * Closes the streams and the socket. Calling it again does nothing harmful. The output is
	 * closed first, so buffered bytes are flushed before the socket goes.
	 */
	public void close() {
		fg_is_valid = false;
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ioe) {
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Closes the socket at once, from another thread too: a read blocked on it fails with a
	 * SocketException.
	 */
	public void kill() {
		fg_is_valid = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Drops the socket and the streams, after close(), so the object holds nothing.
	 */
	public void reuse() {
		fg_is_valid = false;
		socket = null;
		inputStream = null;
		outputStream = null;
		connecting_addr = null;
		connecting_port = 0;
		connecting_host = null;
		local_addr = null;
		local_port = 0;
	}
}
