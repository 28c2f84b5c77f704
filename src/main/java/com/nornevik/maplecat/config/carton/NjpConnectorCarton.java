package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.core.IShutdownHandler;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.njp.server.Njp13Server;

import java.io.IOException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Carton for the NjpConnector element: owns the NJP13 admin server on 127.0.0.1:server_port. A
 * new port binds a new server during the update; the commit starts it and closes the old one, a
 * rollback closes the new one and keeps the old. A reload runs on the admin server's own thread,
 * so nothing here waits for that thread.
 */
public class NjpConnectorCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private Njp13Server njp13Server = null;
	private Njp13Server old_njp13Server = null;
	private boolean fg_rebuilt_in_tx = false;

	public NjpConnectorCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";

				element_name = "NjpConnector";

				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr("server_port", "9009", intValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			}
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		if (njp13Server == null || this.hotAttrContainer.hasAttrChange("server_port")) {
			Njp13Server new_njp13Server = new Njp13Server(
					Integer.parseInt(this.hotAttrContainer.getAttrValue("server_port")),
					(IShutdownHandler)initAttrContext.getAttr("iShutdownHandler"),
					Motor.getMotorManager(initAttrContext.getAttr("privilege_key_obj")).getRefreshHandler());
			try {
				new_njp13Server.bind();
			} catch (IOException ioe) {
				throw new ConfigException(ioe);
			}
			old_njp13Server = njp13Server;
			njp13Server = new_njp13Server;
			fg_rebuilt_in_tx = true;
		}
	}

	protected void processCommitConfig() {
		if (fg_rebuilt_in_tx) {
			if (old_njp13Server != null) {
				old_njp13Server.shutdown();
			}
			njp13Server.start();
			old_njp13Server = null;
			fg_rebuilt_in_tx = false;
		}
	}

	protected void processRollbackConfig() {
		if (fg_rebuilt_in_tx) {
			njp13Server.shutdown();
			njp13Server = old_njp13Server;
			old_njp13Server = null;
			fg_rebuilt_in_tx = false;
		}
	}

	protected void processDestroy() {
		if (njp13Server != null) {
			njp13Server.shutdown();
		}
	}
}
