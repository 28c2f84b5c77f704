/*
 * Wraps another IShutdownHandler and forwards each shutdown event to it unchanged; MotorManager
 * uses it to hand out MotorCore's handler behind a separate object.
 */
package com.nornevik.maplecat.core;

import com.nornevik.maplecat.security.ServerSecurityException;

import jp.nihonsoft.util.AttrContext;

public class ShutdownHandlerProxy implements IShutdownHandler {
	private IShutdownHandler  shutdownHandlerImpl = null;

	public ShutdownHandlerProxy(IShutdownHandler shutdownHandlerImpl) {
		this.shutdownHandlerImpl = shutdownHandlerImpl;
	}

	public void handleShutdown(AttrContext eventContext) throws ServerSecurityException {
		shutdownHandlerImpl.handleShutdown(eventContext);
	}
}
