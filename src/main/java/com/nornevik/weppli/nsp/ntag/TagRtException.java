package com.nornevik.weppli.nsp.ntag;

/**
 * This class is a generic RunTime exception for handling all runtime exception from within a tag.
 * It can be used for wrapping a root throwable, thus letting upper layers judge what to do.
 *
 */
public class TagRtException
	extends RuntimeException
{
	/**
	 * Holds the same throwable as getCause() for the wrapping constructors, and stays null
	 * otherwise.
	 */
	private Throwable rootThrowable = null;

	public TagRtException() {
		super();
	}
	public TagRtException(String msg_str) {
		super(msg_str);
	}

	public TagRtException(String msg_str, Throwable throwable) {
		super(msg_str, throwable); // original cause
		this.rootThrowable = throwable;
	}

	public TagRtException (Throwable throwable) {
		super(throwable);
		this.rootThrowable = throwable;
	}

	/**
	 * This method returns the root cause throwable (if any) of this exception is holding.
	 *
	 * @return the internal throwable that caused the TagRtException to be thrown.
	 */
	public Throwable getRootCause() {
		// Returns exactly the throwable given to the constructor, or null.
		return rootThrowable;
	}
}
