package com.nornevik.weppli;

/**
 * This class is a generic RunTime exception for handling all runtime exception from within a weppli weblet.
 * It can be used for wrapping a root throwable, thus letting upper layers judge what to do.
 *
 */
public class WebletRtException
	extends RuntimeException
{
	/**
	 * Holds the same throwable as getCause() for the wrapping constructors, and stays null for the
	 * others.
	 */
	private Throwable rootThrowable = null;

	public WebletRtException() {
		super();
	}
	public WebletRtException(String msg_str) {
		super(msg_str);
	}

	public WebletRtException(String msg_str, Throwable throwable) {
		super(msg_str, throwable); // original cause
		this.rootThrowable = throwable;
	}

	public WebletRtException (Throwable throwable) {
		super(throwable);
		this.rootThrowable = throwable;
	}

	/**
	 * This method returns the root cause throwable (if any) of this exception is holding.
	 *
	 * @return the internal throwable that caused the WebletRtException to be thrown.
	 */
	public Throwable getRootCause() {
		// Returns exactly the throwable given to the constructor, or null.
		return rootThrowable;
	}
}
