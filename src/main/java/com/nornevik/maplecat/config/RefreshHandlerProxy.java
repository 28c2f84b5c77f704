/*
 * Hands each refresh event on to the IRefreshHandler given at construction, so callers hold this
 * proxy instead of that handler.
 */
package com.nornevik.maplecat.config;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

public class RefreshHandlerProxy implements IRefreshHandler {
  private IRefreshHandler refreshHandlerImpl = null;

  public RefreshHandlerProxy(IRefreshHandler refreshHandlerImpl) {
    this.refreshHandlerImpl = refreshHandlerImpl;
  }

  public void handleRefresh(AttrContext eventContext) throws ConfigException {
    // Any ConfigException from the wrapped handler reaches the caller unchanged.
    refreshHandlerImpl.handleRefresh(eventContext);
  }
}
