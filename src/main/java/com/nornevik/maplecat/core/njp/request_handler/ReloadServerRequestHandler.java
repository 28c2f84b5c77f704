package com.nornevik.maplecat.core.njp.request_handler;

import com.nornevik.maplecat.config.IRefreshHandler;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.njp.Njp13Request;
import com.nornevik.maplecat.njp.server.INjp13RequestHandler;

import java.io.IOException;
import java.io.OutputStream;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Answers a reload request: runs the refresh handler (the configuration is read again and applied,
 * or rolled back on error) and tells the client whether it worked.
 */
public class ReloadServerRequestHandler implements INjp13RequestHandler {
	private IRefreshHandler iRefreshHandler = null;

	public ReloadServerRequestHandler(IRefreshHandler iRefreshHandler) {
		this.iRefreshHandler = iRefreshHandler;
	}

	@Override
	public void handleRequest(Njp13Request njp13Request, OutputStream serverOutputStream) {
		String response_str;
		try {
			iRefreshHandler.handleRefresh(new AttrContext());
			response_str = "Server has reloaded.";
		} catch (ConfigException | RuntimeException e) {
			AppLogger.out.printErr(e);
			response_str = "Reload failed: " + e.getMessage();
		}
		try {
			serverOutputStream.write(response_str.getBytes());
			serverOutputStream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
