/*
 * Boots the motor in order: registers a fresh privilege key with Motor, settles app_home, builds
 * and inits a MotorManager, publishes it under that key, then runs its base configuration. Each
 * failing step logs STARTUP_FAILED and calls exit(-1). exit only forwards a shutdown event, so
 * whether startup stops depends on the handler given to the constructor. Shutdown events raised
 * inside the motor reach that handler through this object.
 */
package com.nornevik.maplecat.core;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.IFilterInfoActionListener;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.security.ServerSecurityException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.LockKeyObj;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.config.ConfigRtException;

public class MotorCore implements IShutdownHandler, IFilterInfoActionListener {

	private	MotorManager	motorManager = null;
	private LockKeyObj 		privilegeKey = null;
	private IShutdownHandler 	iShutdownHandler = null;

	public MotorCore(AttrContext p_initAttrContext, IShutdownHandler p_iShutdownHandler) {
		AttrContext		initAttrContext = p_initAttrContext.createCopy();
		iShutdownHandler = p_iShutdownHandler;

		// Motor keeps only the first key set, so a second MotorCore in the same class loader fails
		// here; this same key object must later go to setMotorManager.
		privilegeKey = new LockKeyObj();
		if(Motor.setPrivilegeKey(privilegeKey) == false) {
			AppLogger.out.printlnErr("STARTUP_FAILED!");
			AppLogger.out.printErr(new ConfigRtException("FATAL_ERROR: privilegeKey cannot be set by MotorCore."));
			exit(-1);
		}

		String verbosity_level = initAttrContext.getAttrAsStr("verbosity_level");
		if(verbosity_level != null) {
			AppLogger.out.changeVerbosity_level(verbosity_level);
		}

		String app_home = initAttrContext.getAttrAsStr("app_home");
		// There are three cases. Null takes the FileManager default and adds a trailing slash if
		// missing. A relative value is resolved against the working directory, so work/app under
		// /srv becomes /srv/work/app/. An absolute value is kept exactly as given.
		if(app_home == null) {
			app_home = FileManager.me.getAppHomePathStr();
			if(!GenUtils.strEndsWith(app_home, "/"))
				app_home += "/";
	        initAttrContext.setAttr("app_home", app_home);
		} else if(!new java.io.File(app_home).isAbsolute()) {
			// A relative -app_home is taken against the working directory, not against "/".
			app_home = java.nio.file.Paths.get(app_home).toAbsolutePath().normalize().toString().replace('\\', '/') + "/";
			initAttrContext.setAttr("app_home", app_home);
		}
		// FileManager.me.getAppHomePathStr() serves the same APP_HOME to the NSP work dir and WEPPLI_SHARE.
		System.setProperty("app.home", app_home);

		try {
			// MotorManager.init reads both entries and wraps this object in a
			// ShutdownHandlerProxy, so its shutdown calls come back through handleShutdown below.
			initAttrContext.setAttr("privilege_key_obj", privilegeKey);
			initAttrContext.setAttr("iShutdownHandler", this);
			motorManager = new MotorManager();
			motorManager.init(initAttrContext.createCopy());

		} catch (ConfigRtException ce) {
			AppLogger.out.printlnErr("STARTUP_FAILED!");
			AppLogger.out.printlnErr("FATAL_ERROR-");
			AppLogger.out.printErr(ce);
			exit(-1);
		}
		// setMotorManager fails if a manager is already set or this key is not the one Motor
		// holds.
		if(Motor.setMotorManager(motorManager, privilegeKey) == false) {
			AppLogger.out.printlnErr("STARTUP_FAILED!");
			AppLogger.out.printErr(new ConfigRtException("FATAL_ERROR: motorManager cannot be set by MotorCore."));
			exit(-1);
		}
		try {
			motorManager.initBaseConfig();
		} catch (ConfigException ce) {
			AppLogger.out.printlnErr("STARTUP_FAILED!");
			AppLogger.out.printlnErr("FATAL_ERROR-");
			AppLogger.out.printErr(ce);
			exit(-1);
		}
	}

	/**
	 * exit_status travels as a string, for example "-1"; with no constructor handler nothing is
	 * sent and the caller carries on.
	 */
	private void exit(int exit_status) throws ServerSecurityException {
		if (iShutdownHandler != null) {
			AttrContext eventContext = new AttrContext();
			eventContext.setAttr("exit_status", "" + exit_status);
			handleShutdown(eventContext);
		}
	}

	public void handleShutdown(AttrContext eventContext) throws ServerSecurityException {
		AppLogger.out.printlnDebug("com.nornevik.maplecat.core:MotorCore: Shutdown call received.");
		if (iShutdownHandler != null) {
			iShutdownHandler.handleShutdown(eventContext);
		}
	}

	public void addFilterInfo(ILoadingInfo filterLoadingInitContext) {

	}

	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext) {
	}

	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext,	ILoadingInfo filterLoadingInitContext) {
	}
}
