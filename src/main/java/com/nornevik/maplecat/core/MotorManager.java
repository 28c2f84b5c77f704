/*
 * Owns the motor's subsystem managers and brings them up in two synchronized phases. init creates
 * every manager object and keeps the startup context. initBaseConfig then gives each manager a
 * createCopy of that context and runs the configuration. A phase that has completed is skipped on
 * later calls.
 */
package com.nornevik.maplecat.core;

import com.nornevik.maplecat.config.ConfigManager;
import com.nornevik.maplecat.config.IRefreshHandler;
import com.nornevik.maplecat.config.RefreshHandlerProxy;
import com.nornevik.maplecat.connector.ConnectorManager;
import com.nornevik.maplecat.host.HostManager;
import com.nornevik.maplecat.logger.LoggerManager;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.priority.PriorityManager;
import com.nornevik.maplecat.security.MotorSecurityManager;
import com.nornevik.maplecat.session.SessionManager;
import com.nornevik.maplecat.time.MotorTimeManager;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

public class MotorManager {
	private static String	motor_name = "ns-firecat";
	private static int		motor_major_version = 1;
	private static int		motor_minor_version = 0;
	private static int		motor_revision = 0;
	/**
	 * Evaluates to ns-firecat/1.0.x; motor_revision is not part of it.
	 */
	private static String	motor_info = motor_name + "/" + motor_major_version + "." + motor_minor_version + ".x";

	private String 		app_home = "";

	private IShutdownHandler	iShutdownHandler = null;
	private IRefreshHandler		iRefreshHandler = null;
	private	AttrContext	initAttrContext = null;

	private boolean fg_class_inited = false;
	private Object	privilege_key_obj = null;

	private ConfigManager		configManager = null;

	private ConnectorManager	connectorManager = null;

	private HostManager			hostManager = null;
	private LoggerManager		loggerManager = null;
	private MotorSecurityManager motorSecurityManager = null;
	private MotorTimeManager	motorTimeManager = null;
	private SessionManager		sessionManager = null;
	private PriorityManager		priorityManager = null;
	private	boolean		fg_initialized_base_config = false;

	private MotorContextCore		motorContextCore = null;
	private FilePriorityCard		baseFilePriorityCard = null;
	
	/**
	 * Package-private, so only code in this package can create one; MotorCore does.
	 */
	MotorManager() {
    }
	
	/**
	 * Stores the given context itself and overwrites its iShutdownHandler entry with the proxy, so
	 * later readers of this context get the proxy instead of the caller's handler.
	 */
	public void init(AttrContext p_initAttrContext){
		synchronized(this) {
			if(fg_class_inited == false) {
				initAttrContext = p_initAttrContext;
				// A missing entry gives a proxy around null that fails only when a shutdown is
				// forwarded; a value that is not a handler fails here with ClassCastException.
				iShutdownHandler = new ShutdownHandlerProxy((IShutdownHandler)p_initAttrContext.getAttr("iShutdownHandler"));
				p_initAttrContext.setAttr("iShutdownHandler", iShutdownHandler);

				privilege_key_obj = p_initAttrContext.getAttr("privilege_key_obj");
	        	app_home = p_initAttrContext.getAttrAsStr("app_home");

	        	motorContextCore = new MotorContextCore();
				loggerManager = new LoggerManager();
				motorTimeManager = new MotorTimeManager();
				motorSecurityManager = new MotorSecurityManager();

				connectorManager = new ConnectorManager();
				hostManager		= new HostManager();
				sessionManager		= new SessionManager();
				configManager 	= new ConfigManager();
				iRefreshHandler = new RefreshHandlerProxy(configManager);
				// The base card is only created here; initBaseConfig registers it with the
				// priority manager and passes it to the config manager.
				baseFilePriorityCard = new FilePriorityCard("0", "0");
				priorityManager		= new PriorityManager();
				fg_class_inited = true;
			}
		}
	}

	public String getMotorInfo() { return motor_info; }
	public int getMotorMajorVersion() { return motor_major_version; }
	public int getMotorMinorVersion() { return motor_minor_version; }
	public int getMotorRevision() { return motor_revision; }

	/**
	 * Must follow init, because it dereferences the managers init creates; called first, it throws
	 * NullPointerException. If any step throws ConfigException, the flag stays false and the next
	 * call restarts from motorContextCore, re-running inits that already succeeded.
	 */
	public void initBaseConfig() throws  ConfigException {
		synchronized(this) {
			if(fg_initialized_base_config == false) {
				motorContextCore.init(initAttrContext.createCopy());
				loggerManager.init(initAttrContext.createCopy());
				motorTimeManager.init(initAttrContext.createCopy());
				// The time manager is activated right after its own init, before the security,
				// connector and later managers are initialised.
				motorTimeManager.activate();
				motorSecurityManager.init(initAttrContext.createCopy());

				connectorManager.init(initAttrContext.createCopy());
				hostManager.init(initAttrContext.createCopy());
				sessionManager.init(initAttrContext.createCopy());
				priorityManager.init(initAttrContext.createCopy());
				priorityManager.addFilePriorityCard(baseFilePriorityCard);

				// configManager gets its own copy with file_priority_card set, so the shared
				// initAttrContext never gains that entry; updateBaseConfig runs only after that
				// init.
				AttrContext 	temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("file_priority_card", baseFilePriorityCard);
				configManager.init(temp_initAttrContext);
				configManager.updateBaseConfig();

				fg_initialized_base_config = true;
			}
		}
	}

	public MotorContextCore getMotorContextCore() { return motorContextCore; }

	public String 			getApp_home() { return app_home; }

	public ConfigManager getConfigManager() { return configManager; }
	public PriorityManager 	getPriorityManager() { return priorityManager; }

	public ConnectorManager getConnectorManager() { return connectorManager; }

	public HostManager 		getHostManager() { return hostManager; }

	public LoggerManager 	getLoggerManager() { return loggerManager; }
	public MotorSecurityManager 	getMotorSecurityManager() { return motorSecurityManager; }
	public MotorTimeManager 		getMotorTimeManager() { return motorTimeManager; }
	public SessionManager getSessionManager() { return sessionManager; }

	public IShutdownHandler getShutdownHandler() {
		return iShutdownHandler;
	}
	public IRefreshHandler getRefreshHandler() {
		return iRefreshHandler;
	}
}
