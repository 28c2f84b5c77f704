package com.nornevik.maplecat.core.njp.request_handler;

import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.njp.Njp13Request;
import com.nornevik.maplecat.njp.server.INjp13RequestHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of INjp13RequestHandler interface   
 * that answers a shutdown request from the client 
 * with which it is associated.
 */

public class ShutdownServerRequestHandler implements INjp13RequestHandler {

	/**
	 * Sends a server-has-shutdown message to the client, 
	 * closes the stream and logs that the exit request 
	 * was received.
	 */

	@Override
	public void handleRequest(Njp13Request njp13Request, OutputStream serverOutputStream) {					

		//Send OK Response to the client.
		try {
			// getBytes() with no argument uses the platform default charset. The stream is closed
			// here, so nothing more can be written to this client.
			serverOutputStream.write("Server has shutdown.".getBytes());
			serverOutputStream.close();
		} 
		catch(IOException ioe) {
			ioe.printStackTrace();
		}

		// The log line is written even when the write or close failed, because the IOException is
		// caught above.
		AppLogger.out.printlnDebug("Exit request received.");  
	}

}
