/*
 * A one-method callback that takes an event context; a failed reload surfaces as ConfigException.
 */
package com.nornevik.maplecat.config;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Reloads the configuration.
 */
public interface IRefreshHandler {
  public void handleRefresh(AttrContext eventContext) throws ConfigException;
}
