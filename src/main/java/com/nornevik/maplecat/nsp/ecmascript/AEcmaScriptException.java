package com.nornevik.maplecat.nsp.ecmascript;

/**
 * A script engine's error, with the script line where it happened and the engine's own exception.
 */
public abstract class AEcmaScriptException
	extends Exception
{
	protected AEcmaScriptException(String msg) {
		super(msg);
	}

	public abstract int getLineNumber();
	public abstract Throwable getOriginatingException();
	public abstract String getSimpleMessage();
}
