/*
 * Weblet configuration for an NSP page that reports the name and Weppli context given at
 * construction and offers no init attributes.
 */
package com.nornevik.maplecat.nsp;

import com.nornevik.weppli.IWebletConfig;
import com.nornevik.weppli.IWeppliContext;

public class NspConfig implements IWebletConfig {

	///////////////////////////////////////////////////////
	// Fields & Properties.
	///////////////////////////////////////////////////////
	String nsp_name = null;
	IWeppliContext iWeppliContext = null;
	
	///////////////////////////////////////////////////////
	// Constructors.
	///////////////////////////////////////////////////////
	public NspConfig(IWeppliContext iWeppliContext, String nsp_name) {
		super();
		// Both values are stored as given; null is accepted and later returned unchanged by the
		// getters.
		this.iWeppliContext = iWeppliContext;
		this.nsp_name = nsp_name;
	}

	///////////////////////////////////////////////////////
	// Methods.
	///////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.nornevik.weppli.IWebletConfig#getInitAttr(java.lang.String)
	 */
	public String getInitAttr(String name) {
		// Returns null for every name, so no init attribute ever exists.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.nornevik.weppli.IWebletConfig#getInitAttrNames()
	 */
	public String[] getInitAttrNames() {
		// Returns null rather than an empty array, so callers that iterate the names must check
		// for null first.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.nornevik.weppli.IWebletConfig#getWebletName()
	 */
	public String getWebletName() {
		return nsp_name;
	}

	/* (non-Javadoc)
	 * @see com.nornevik.weppli.IWebletConfig#getWeppliContext()
	 */
	public IWeppliContext getWeppliContext() {
		return iWeppliContext;
	}

}
