/*
 * Holds a weblet's name and context, fixed at construction, and a private attribute store that
 * only the two listener callbacks fill, so getInitAttr and getInitAttrNames return whatever the
 * latest callbacks left.
 */
package com.nornevik.maplecat.weblet;

import com.nornevik.weppli.IWebletConfig;
import com.nornevik.weppli.IWeppliContext;

import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.StrAttrContext;

/**
 * Init attributes start empty and follow the attribute source this is registered with: attrChanged
 * sets or replaces a key, attrRemoved drops it.
 */
public class WebletConfigImpl implements IWebletConfig, IStrAttrActionListener {

  private StrAttrContext initStrAttrContext = null;
  private String weblet_name = "";
  private IWeppliContext iWeppliContext = null;

  public WebletConfigImpl(String weblet_name, IWeppliContext iWeppliContext) {
    this.weblet_name = weblet_name;
    this.iWeppliContext = iWeppliContext;
    // A fresh store is created for each instance, so two configs never share init attributes, and
    // each starts with no keys until the source calls attrChanged.
    initStrAttrContext = new StrAttrContext();
  }

  public String getWebletName() {
    return weblet_name;
  }
  public String getInitAttr(String name) {
    return initStrAttrContext.getAttr(name);
  }
  public String[] getInitAttrNames() {
    return initStrAttrContext.getAttrKeys();
  }
  public IWeppliContext getWeppliContext() {
    return iWeppliContext;
  }

  public void attrChanged(String key, String value) {
    initStrAttrContext.setAttr(key, value);
  }
  public void attrRemoved(String key) {
    initStrAttrContext.removeAttr(key);
  }

}
