package com.nornevik.weppli;

/**
 * A weblet answers requests after it has been given its configuration.
 */
public interface IWeblet {
	public void initConfig(IWebletConfig iWebletConfig);
	public void handleRequest(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);
}
