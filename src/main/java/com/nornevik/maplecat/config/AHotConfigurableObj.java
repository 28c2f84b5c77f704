/*
 * Base for configuration objects that are refreshed in place from DOM nodes inside a
 * begin/update/commit-or-rollback transaction. A caller runs beginConfig, then updateConfig with
 * an element whose name must equal element_name, then commitConfig or rollbackConfig. updateConfig
 * applies the node's attributes to hotAttrContainer, then reconciles child elements against
 * hotConfigObjContainer by removing deleted children, updating existing ones and creating new
 * ones. Subclasses fill in the process* hooks and createNewHotConfigObj, and set element_name and
 * idt_attr_name. The public transaction and update methods synchronize on the instance.
 */
package com.nornevik.maplecat.config;

import com.nornevik.maplecat.logger.AppLogger;

import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.param_value_checker.BoolValChecker;
import jp.nihonsoft.util.param_value_checker.IntValChecker;
import jp.nihonsoft.util.param_value_checker.StrValChecker;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * every configurable class must extend thi class. concrete classes can configure
 * their own config attr and child element.see carton classes.
 * The update order is processAttrs(), processBeforeUpdateChildNodes(),
 * processUpdateChildNodes(), processAfterUpdateChildNodes().
 */
public abstract class AHotConfigurableObj implements IHotConfigurableObj {
  /**
   * Holds this object's attribute values; it joins the same begin/commit/rollback transaction as
   * the object.
   */
  protected HotAttrContainer hotAttrContainer = null;
  /**
   * Holds the child configuration objects built from child elements, reconciled on each
   * updateConfig.
   */
  protected HotConfigObjContainer hotConfigObjContainer = null;

  protected StrValChecker strValChecker = new StrValChecker();
  protected BoolValChecker boolValChecker = new BoolValChecker();
  protected IntValChecker intValChecker = new IntValChecker();

  /**
   * Node being applied, set by updateConfig; old_configNode keeps the previous one so
   * rollbackConfig can restore it.
   */
  protected Node current_configNode = null;
  protected Node old_configNode = null;
  protected boolean fg_in_config_tx = false;

  /**
   * When null, the element has no identifying attribute and processAttrs skips the identity check.
   */
  protected String idt_attr_name=null;
  protected String element_name=null;


  public AHotConfigurableObj() {
    this.hotAttrContainer = new HotAttrContainer();
    this.hotConfigObjContainer = new HotConfigObjContainer();
  }

  public Node getConfigNode() {
    return current_configNode;
  }

  /**
   * A second beginConfig while a transaction is open is ignored, so old_configNode keeps the node
   * from before the first call.
   */
  public void beginConfig() {
    synchronized (this) {
      if (fg_in_config_tx == false) {
        old_configNode = current_configNode;
        hotAttrContainer.beginConfig();
        hotConfigObjContainer.beginConfig();
        fg_in_config_tx = true;
        processBeginConfig();
      }
    }
  }

  public void commitConfig() {
    synchronized (this) {
      if (fg_in_config_tx == true) {
        hotAttrContainer.commitConfig();
        hotConfigObjContainer.commitConfig();
        old_configNode = null;
        fg_in_config_tx = false;
        processCommitConfig();
      }
    }
  }

  /**
   * Does nothing unless beginConfig opened a transaction, so an update run without beginConfig
   * cannot be undone here.
   */
  public void rollbackConfig() {
    synchronized (this) {
      if (fg_in_config_tx == true) {
        hotAttrContainer.rollbackConfig();
        hotConfigObjContainer.rollbackConfig();
        current_configNode = old_configNode;
        old_configNode = null;
        fg_in_config_tx = false;
        processRollbackConfig();
      }
    }
  }

/**
  * This Method checks the node name, then updates attrs, then updates child nodes.
  * if ConfigException occurs, rolls back and throws CartonConfigRtException.
  *
  * @param configNode Node
  * @throws ConfigException
  */
 public void updateConfig(Node configNode) throws ConfigException {
   synchronized (this) {
     try {
       // Set before checkNode_name, which reads current_configNode rather than the parameter.
       current_configNode = configNode;
       this.checkNode_name();
       processAttrs(configNode.getAttributes());
       processBeforeUpdateChildNodes();
       processUpdateChildNodes(configNode.getChildNodes());
       processAfterUpdateChildNodes();
     } catch (CartonConfigRtException cce) {
       rollbackConfig();
       throw cce;
     } catch (ConfigException ce) {
       // Computed before rollbackConfig because the identifier reads attribute values that the
       // rollback may reset.
       String temp_idt_indentifier = this.getIdt_indentifier();
       rollbackConfig();
       // The checked ConfigException becomes a runtime exception, so callers catching
       // ConfigException from this method do not see it.
       throw new CartonConfigRtException("ConfigException from : " + temp_idt_indentifier + " msg: " + ce.getMessage(), ce);
     }
   }
 }

 public void checkNode_name() throws ConfigException {
   if (!current_configNode.getNodeName().equals(getElement_name())) {
     throw new ConfigException("Element/Node Name mismatch: " + getElement_name() + "/" +
                               current_configNode.getNodeName());
   }
 }

  /**
   * check name of attrs and if name does not match throws ConfigException. this method
   * updates attr values. if the identifying attr is not specified, ConfigException will be thrown.
   *
   * @param configAttrNamedNodeMap NamedNodeMap
   * @throws ConfigException
   */
  protected void processAttrs(NamedNodeMap configAttrNamedNodeMap) throws ConfigException {
    if (configAttrNamedNodeMap == null) {
      return;
    }

    int size = configAttrNamedNodeMap.getLength();
    // Attributes are set one by one, so an unknown attribute partway through leaves earlier ones
    // already set until rollback.
    for (int i = 0; i < size; i++) {
      Attr cur_attr = (Attr) configAttrNamedNodeMap.item(i);
      String cur_attr_name = cur_attr.getName();
      if (hotAttrContainer.hasAttr(cur_attr_name) == false) {
        throw new ConfigException("Unexpected Attribute for " + getElement_name() + ": " +
                                  getElement_name() + "." +
                                  cur_attr_name);
      }
      hotAttrContainer.setAttr(cur_attr_name, cur_attr.getValue());
    }
    // The identifying attribute counts as missing when it is null, empty or the literal "null";
    // for example name="" fails.
    if (hasIdt_attr() && !isSpecified(getIdt_attr_value())) {
      throw new ConfigException("Idt_attr not specified for " + getElement_name() + ".");
    }
  }

  protected abstract void processBeforeUpdateChildNodes()
      throws ConfigException;

  protected void processUpdateChildNodes(NodeList childNodeList) throws
      ConfigException {
    // With no child nodes at all, the method returns here and existing child objects are left in
    // place.
    if (childNodeList.getLength() == 0) {
      return;
    }
    HotConfigObjList deletedHotConfigObjList = hotConfigObjContainer.
        getDeletedHotConfigObjListFromNodeList(childNodeList);
    NodeList existingHotConfigNodeList = hotConfigObjContainer.
        getExistingHotConfigNodeListFromNodeList(childNodeList);
    NodeList newHotConfigNodeList = hotConfigObjContainer.
        getNewHotConfigNodeListFromNodeList(childNodeList);

    if (AppLogger.out.isDebugMode()) {
      Node aNode = null;
      for (int i = 0; i < childNodeList.getLength(); i++) {
        aNode = childNodeList.item(i);
        AppLogger.out.printlnDebug("Child Node: " + aNode.getNodeName());
      }
      for (int i = 0; i < existingHotConfigNodeList.getLength(); i++) {
        aNode = existingHotConfigNodeList.item(i);
        AppLogger.out.printlnDebug("Existing Node: " + aNode.getNodeName());
      }
      for (int i = 0; i < newHotConfigNodeList.getLength(); i++) {
        aNode = newHotConfigNodeList.item(i);
        AppLogger.out.printlnDebug("New Node: " + aNode.getNodeName());
      }
    }

    // Deletions run first, then updates of existing children, then creation of new ones.
    hotConfigObjContainer.removeHotConfigObjs(deletedHotConfigObjList);
    hotConfigObjContainer.updateConfigs(existingHotConfigNodeList);

    int size = newHotConfigNodeList.getLength();
    IHotConfigurableObj newHotConfigObj = null;
    for (int i = 0; i < size; i++) {
      // A null result means the subclass chose not to create an object for this node, and it is
      // skipped.
      newHotConfigObj = createNewHotConfigObj(newHotConfigNodeList.item(i));
      if (newHotConfigObj != null) {
        hotConfigObjContainer.addNewHotConfigObj(newHotConfigObj);
      }
    }
  }

  protected abstract IHotConfigurableObj createNewHotConfigObj(Node childNode) throws
      ConfigException;

  protected abstract void processAfterUpdateChildNodes() throws ConfigException;

  protected abstract void processCommitConfig();

  protected abstract void processRollbackConfig();

  /**
   * Children are destroyed before this object's own processDestroy runs.
   */
  public void destroy() {
    hotConfigObjContainer.destroy();
    processDestroy();
  }

  protected abstract void processBeginConfig();

  protected abstract void processDestroy();

  /**
   * For element "host" with identifying attribute "name" set to "web1" this yields
   * host(name="web1").
   */
  public String getIdt_indentifier() {
    return getElement_name() + "(" + getIdt_attr_name() + "=" + "\"" +getIdt_attr_value()
        + "\")";
  }

  public String getElement_name() {
    return element_name;
  }

  public boolean hasIdt_attr() {
    if (idt_attr_name != null) {
      return true;
    }
    return false;
  }

  public String getIdt_attr_name() {
    return this.idt_attr_name;
  }

  public String getIdt_attr_value() {
    return hotAttrContainer.getAttrValue(getIdt_attr_name());
  }

  public boolean isSpecified(String value) {
    boolean result = false;
    if (value != null && !value.equals("") && !value.equals("null")) {
      result = true;
    }
    return result;
  }

}
