package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.IHotConfigurableObj;

import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Base of the cartons whose element has no child elements: text and comment nodes are skipped,
 * any other child node throws ConfigException.
 */
public abstract class AChildlessCartonBase extends ACartonBase {

  public AChildlessCartonBase() {
    super();
  }

  protected void processBeforeUpdateChildNodes() throws ConfigException {
  }

  protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
    String new_node_name = newNode.getNodeName();
    if (!new_node_name.equals("#text") && !new_node_name.equals("#comment")) {
      throw new ConfigException("Unexpected Node: " + new_node_name);
    }
    return null;
  }
}
