/*
 * Stores the config handed to initConfig and copies its weblet name for subclasses, which supply
 * handleRequest.
 */
package com.nornevik.weppli;

/**
 * Base of weblets: keeps the configuration given by initConfig.
 */
public abstract class AWeblet
	implements IWeblet
{
	protected String weblet_name = null;
	private IWebletConfig webletConfig = null;

	public AWeblet() {
	}

	public void initConfig(IWebletConfig iWebletConfig) {
		this.webletConfig = iWebletConfig;
		// With a null config, webletConfig becomes null while weblet_name keeps its previous
		// value.
		if (iWebletConfig != null) {
			weblet_name = iWebletConfig.getWebletName();
		}
	}

	public IWebletConfig getWebletConfig() {
		return webletConfig;
	}

	public abstract void handleRequest(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);
}
