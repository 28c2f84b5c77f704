package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.AHotConfigurableObj;

/**
 * Base of every carton. The transaction hooks do nothing unless a carton overrides them.
 */
public abstract class ACartonBase extends AHotConfigurableObj {

  public ACartonBase() {
    super();
  }

  protected void processBeginConfig() {
  }

  protected void processCommitConfig() {
  }

  protected void processRollbackConfig() {
  }
}
