package com.nornevik.maplecat.njp.server;

import com.nornevik.maplecat.config.IRefreshHandler;
import com.nornevik.maplecat.core.IShutdownHandler;
import com.nornevik.maplecat.core.njp.request_handler.ReloadServerRequestHandler;
import com.nornevik.maplecat.core.njp.request_handler.ShutdownServerRequestHandler;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.njp.GenericNjp13Request;
import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;
import com.nornevik.maplecat.njp.Njp13Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import jp.nihonsoft.util.AttrContext;

/**
 * The NJP13 admin server. It listens on the loopback address only and serves one connection at a
 * time: it reads one packet, lets the handler for its code answer in text, and closes. After the
 * stop answer the server ends through the shutdown handler with exit status 0.
 */
public class Njp13Server implements Runnable {
	private int server_port = 0;
	private IShutdownHandler iShutdownHandler = null;
	private HashMap<Integer, INjp13RequestHandler> requestHandlerMap = new HashMap<Integer, INjp13RequestHandler>();
	private ServerSocket serverSocket = null;
	private Thread serverThread = null;

	public Njp13Server(int server_port, IShutdownHandler iShutdownHandler, IRefreshHandler iRefreshHandler) {
		this.server_port = server_port;
		this.iShutdownHandler = iShutdownHandler;
		requestHandlerMap.put(Njp13CommonRequestFactory.SHUTDOWN, new ShutdownServerRequestHandler());
		requestHandlerMap.put(Njp13CommonRequestFactory.RELOAD, new ReloadServerRequestHandler(iRefreshHandler));
	}

	public int getPort() {
		return server_port;
	}

	/**
	 * Binds the port on 127.0.0.1; connections wait until start().
	 */
	public void bind() throws IOException {
		serverSocket = new ServerSocket(server_port, 50, InetAddress.getLoopbackAddress());
	}

	public void start() {
		synchronized (this) {
			if (serverThread == null) {
				serverThread = new Thread(this, "Njp13Server " + server_port);
				serverThread.start();
			}
		}
	}

	/**
	 * Closes the port without waiting: this may run on the server's own thread during a reload.
	 */
	public void shutdown() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ioe) {
		}
	}

	public void run() {
		AppLogger.out.printlnDebug("NJP13 server listening on 127.0.0.1:" + server_port);
		while (!serverSocket.isClosed()) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
			} catch (IOException ioe) {
				break;
			}
			int request_code = -1;
			try {
				request_code = Njp13Packet.read(socket.getInputStream()).getRequest_code();
				OutputStream serverOutputStream = socket.getOutputStream();
				INjp13RequestHandler iNjp13RequestHandler = requestHandlerMap.get(request_code);
				if (iNjp13RequestHandler != null) {
					iNjp13RequestHandler.handleRequest(new GenericNjp13Request(request_code), serverOutputStream);
				} else {
					serverOutputStream.write(("Unknown request code: " + request_code).getBytes());
				}
			} catch (IOException ioe) {
				AppLogger.out.printlnWarn("NJP13 request failed: " + ioe.getMessage());
			} finally {
				try {
					socket.close();
				} catch (IOException ioe) {
				}
			}
			if (request_code == Njp13CommonRequestFactory.SHUTDOWN) {
				AttrContext eventContext = new AttrContext();
				eventContext.setAttr("exit_status", "0");
				iShutdownHandler.handleShutdown(eventContext);
			}
		}
		AppLogger.out.printlnDebug("NJP13 server on port " + server_port + " closed.");
	}
}
