package com.nornevik.maplecat.nsp;

/**
 * Runtime exception for errors raised while running a server script; it may wrap the root
 * throwable (e.g. an AEcmaScriptException), which is also its cause.
 */
public class ServerScriptRtException
	extends RuntimeException
{
	private Throwable rootThrowable = null;

	public ServerScriptRtException(String msg_str) {
		super(msg_str);
	}
	public ServerScriptRtException(Throwable throwable) {
		super(throwable);
		this.rootThrowable = throwable;
	}

	/**
	 * @return the throwable given to the constructor, or null.
	 */
	public Throwable getRootCause() {
		return rootThrowable;
	}
}
