/*
 * A weblet that is a page, with a getter and setter for its tag manager.
 */
package com.nornevik.weppli.nsp;

import com.nornevik.weppli.IWeblet;

public interface INspPage
	extends IWeblet
{
  IPageTagManager getPageTagManager();

  void setPageTagManager(IPageTagManager pageTagManager);
}
