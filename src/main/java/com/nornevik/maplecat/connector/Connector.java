/*
 * Lifecycle contract for connectors: start, stop, kill, shutdown, and a shutdown-state query.
 */
package com.nornevik.maplecat.connector;

public interface Connector {
	public boolean 		isShutdown();
	public void 		start();
	public void 		stop();
	public void 		kill();
	public void 		shutdown();
}
