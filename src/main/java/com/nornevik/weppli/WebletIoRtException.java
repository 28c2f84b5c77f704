package com.nornevik.weppli;

import java.io.IOException;

/**
 * Wraps an IOException of the request or response body as a runtime exception.
 */
public class WebletIoRtException
	extends WebletRtException
{
	public WebletIoRtException(IOException ioException) {
		super(ioException);
	}
}
