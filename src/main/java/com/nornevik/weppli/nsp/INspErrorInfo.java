/*
 * Gives a request's error details: its throwable, URL and status code.
 */
package com.nornevik.weppli.nsp;

public interface INspErrorInfo
{
	Throwable getThrowable();
	String getReqtUrl();
	int getReqStatusCode();
}
