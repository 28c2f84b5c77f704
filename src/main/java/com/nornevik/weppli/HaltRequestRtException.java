package com.nornevik.weppli;

/**
 * Thrown (e.g. from a script) to stop a request without any error output.
 */
public class HaltRequestRtException
	extends WebletRtException
{
	public HaltRequestRtException() {
		super();
	}
	public HaltRequestRtException(String msg_str) {
		super(msg_str);
	}
}
