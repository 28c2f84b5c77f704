package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.nsp.rhino.RhinoW3cHttpServer;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * Carton for one WebConnector element: owns a RhinoW3cHttpServer. A first pass or a changed
 * attribute rebuilds it (binding the port), the commit starts it, a rollback rebuilds it with the
 * restored values, and destroy shuts it down.
 */
public class WebConnectorCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private RhinoW3cHttpServer httpServer = null;
	/**
	 * True once a configuration of this server has been committed.
	 */
	private boolean fg_committed = false;
	/**
	 * True when the current transaction rebuilt the server.
	 */
	private boolean fg_rebuilt_in_tx = false;

	public WebConnectorCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";

				idt_attr_name = "idt_name";
				element_name = "WebConnector";

				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr("server_port", "80", intValChecker);
				this.hotAttrContainer.addNewAttr("worker_count", "10", intValChecker);
				this.hotAttrContainer.addNewAttr("worker_timeout_ms", "60000", intValChecker);
				this.hotAttrContainer.addNewAttr("allowed_proxies", "", strValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();

				// The server and its workers find the motor manager through privilege_key_obj.
				httpServer = new RhinoW3cHttpServer();
				httpServer.init(initContext.createCopy());

				fg_class_inited = true;
			}
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		if (!fg_committed || this.hotAttrContainer.hasChange()) {
			// Set first, so a refused rebuild is rolled back to the running values and restarted.
			fg_rebuilt_in_tx = true;
			try {
				rebuildServer();
			} catch (ConfigRtException cre) {
				// A port that cannot be bound rolls the whole configuration back.
				throw new ConfigException(cre);
			}
		}
	}

	private void rebuildServer() {
		httpServer.setPort(Integer.parseInt(this.hotAttrContainer.getAttrValue("server_port")));
		httpServer.setWorker_count(Integer.parseInt(this.hotAttrContainer.getAttrValue("worker_count")));
		httpServer.setWorker_timeout_ms(Integer.parseInt(this.hotAttrContainer.getAttrValue("worker_timeout_ms")));
		httpServer.setAllowed_proxies(this.hotAttrContainer.getAttrValue("allowed_proxies"));
		httpServer.rebuild();
	}

	protected void processCommitConfig() {
		// The port is served only once the whole configuration is in.
		httpServer.start();
		fg_committed = true;
		fg_rebuilt_in_tx = false;
	}

	protected void processRollbackConfig() {
		// A server never committed is shut down by destroy; a committed one goes back to the
		// restored values.
		if (fg_rebuilt_in_tx && fg_committed) {
			rebuildServer();
			httpServer.start();
		}
		fg_rebuilt_in_tx = false;
	}

	protected void processDestroy() {
		httpServer.shutdown();
	}
}
