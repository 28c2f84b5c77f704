/*
 * Opens one append-mode writer in initConfig, shares it across all request threads, and closes it
 * in destroy. Each request runs the rest of the chain first and only then writes its line, so the
 * logged status code is the one the chain left on the response.
 */
package com.nornevik.maplecat.logger;

import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Filter that appends one line per request to the access log named by the init attribute
 * file_path: remote address, time, method, URI and status code.
 */
public class AccessLogFilter implements IFilter {
	private PrintWriter logWriter = null;

	public void initConfig(IFilterConfig iFilterConfig) {
		File logFile = new File(iFilterConfig.getInitAttr("file_path"));
		try {
			// Creates any missing parent directories first, so a new log directory does not make
			// the FileWriter fail.
			logFile.getParentFile().mkdirs();
			// The FileWriter's true appends to an existing file, and the PrintWriter's true
			// flushes on each println.
			logWriter = new PrintWriter(new FileWriter(logFile, true), true);
		} catch (IOException ioe) {
			// On failure logWriter stays null, so handleFilter skips logging but still passes
			// every request down the chain.
			AppLogger.out.printlnWarn("Access log cannot be opened: " + logFile);
		}
	}

	public void handleFilter(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse, IFilterChain iFilterChain) {
		iFilterChain.handleFilter(httpWebletRequest, httpWebletResponse);
		if (logWriter != null) {
			String log_line = httpWebletRequest.getRemoteAddr() + " ["
					+ new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z").format(new Date()) + "] \""
					+ httpWebletRequest.getReqMethod() + " " + httpWebletRequest.getRequestUriPath() + "\" "
					+ httpWebletResponse.getStatusCode();
			// Concurrent requests write their lines one at a time under this filter's lock.
			synchronized (this) {
				logWriter.println(log_line);
			}
		}
	}

	public void destroy() {
		if (logWriter != null) {
			logWriter.close();
		}
	}
}
