/*
 * Receives a shutdown event as an attribute context and may fail with ServerSecurityException.
 */
package com.nornevik.maplecat.core;

import com.nornevik.maplecat.security.ServerSecurityException;

import jp.nihonsoft.util.AttrContext;

public interface IShutdownHandler {
	public void handleShutdown(AttrContext eventContext) throws ServerSecurityException;
}
