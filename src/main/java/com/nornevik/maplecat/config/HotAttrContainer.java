package com.nornevik.maplecat.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.param_value_checker.IParamValueChecker;

/**
 * The attributes of one element, each with a default value and a value checker. beginConfig()
 * takes a snapshot that rollbackConfig() restores and commitConfig() drops. Until the first
 * commit every attribute counts as changed, so a new carton acts on all its values once.
 */
public class HotAttrContainer {
  private Map<String, String> valueMap = new LinkedHashMap<String, String>();
  private Map<String, IParamValueChecker> checkerMap = new LinkedHashMap<String, IParamValueChecker>();
  private Map<String, String> begin_valueMap = null;
  private boolean fg_committed = false;

  public HotAttrContainer() {
  }

  public synchronized void addNewAttr(String name, String default_value, IParamValueChecker checker) {
    valueMap.put(name, default_value);
    checkerMap.put(name, checker);
  }

  public synchronized boolean hasAttr(String name) {
    return checkerMap.containsKey(name);
  }

  /**
   * Throws ConfigException when the checker of the attribute rejects the value; the old value
   * stays.
   */
  public synchronized void setAttr(String name, String value) throws ConfigException {
    if (checkerMap.get(name).isValid(value) == false) {
      throw new ConfigException("Invalid value for attribute " + name + ": " + value);
    }
    valueMap.put(name, value);
  }

  /**
   * Null for a name that was never added.
   */
  public synchronized String getAttrValue(String name) {
    return valueMap.get(name);
  }

  /**
   * True when the value differs from the one at beginConfig(), and always before the first
   * commit.
   */
  public synchronized boolean hasAttrChange(String name) {
    if (fg_committed == false || begin_valueMap == null) {
      return !fg_committed;
    }
    return !Objects.equals(begin_valueMap.get(name), valueMap.get(name));
  }

  public synchronized boolean hasChange() {
    for (String name : valueMap.keySet()) {
      if (hasAttrChange(name)) {
        return true;
      }
    }
    return false;
  }

  public synchronized StrAttrContext getAttrCopy() {
    StrAttrContext ret_strAttrContext = new StrAttrContext();
    for (Map.Entry<String, String> entry : valueMap.entrySet()) {
      ret_strAttrContext.setAttr(entry.getKey(), entry.getValue());
    }
    return ret_strAttrContext;
  }

  public synchronized void beginConfig() {
    begin_valueMap = new LinkedHashMap<String, String>(valueMap);
  }

  public synchronized void commitConfig() {
    begin_valueMap = null;
    fg_committed = true;
  }

  public synchronized void rollbackConfig() {
    if (begin_valueMap != null) {
      valueMap = begin_valueMap;
      begin_valueMap = null;
    }
  }
}
