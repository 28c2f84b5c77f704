/*
 * Abstract base for pages: it is a weblet that implements INspPage by holding the page tag manager
 * in a field with a getter and setter.
 */
package com.nornevik.weppli.nsp;

import com.nornevik.weppli.AWeblet;

public abstract class ANspPage
	extends AWeblet
	implements INspPage
{
  protected IPageTagManager pageTagManager = null;
  protected String weblet_name = "Unnamed NSP Page";

  public IPageTagManager getPageTagManager() {
  	return this.pageTagManager;
  }

  public void setPageTagManager(IPageTagManager pageTagManager) {
  	this.pageTagManager = pageTagManager;
  }


}
