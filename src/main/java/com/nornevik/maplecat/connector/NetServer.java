/*
 * Connector that also implements IRebuildableObj and exposes its port, worker count and worker
 * timeout in milliseconds as get/set pairs.
 */
package com.nornevik.maplecat.connector;

import jp.nihonsoft.util.IRebuildableObj;

public interface NetServer extends Connector, IRebuildableObj {
	public int 		getPort();
	public void 	setPort(int p_port);
	public int 		getWorker_count();
	public void 	setWorker_count(int p_worker_count);
	public int 		getWorker_timeout_ms();
	public void 	setWorker_timeout_ms(int p_worker_timeout_ms);

}
