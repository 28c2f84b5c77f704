package com.nornevik.maplecat.config;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * An object configured from one DOM element, inside a begin/commit/rollback transaction. The
 * element name and the identifying attribute let a parent match it to a node across updates.
 */
public interface IHotConfigurableObj {
  public void init(AttrContext initAttrContext);

  public void beginConfig();

  public void updateConfig(Node configNode) throws ConfigException;

  public void commitConfig();

  public void rollbackConfig();

  public void destroy();

  public String getElement_name();

  public boolean hasIdt_attr();

  public String getIdt_attr_name();

  public String getIdt_attr_value();
}
