package com.nornevik.maplecat.nsp.ecmascript;

/**
 * An unchecked exception thrown out of a script that carries the engine error behind it.
 */
public abstract class AJsException
	extends RuntimeException
{
	public abstract AEcmaScriptException getOriginatingEcmaScriptException();
}
