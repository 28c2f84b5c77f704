package com.nornevik.maplecat.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Int settings of a server, with a mark on each one set to a new value since the last
 * resetHasChangedMarker(). An unset value reads as 0.
 */
public class PrevAttrContainer {
  private Map<String, Integer> valueMap = new HashMap<String, Integer>();
  private Set<String> changedNameSet = new HashSet<String>();

  public PrevAttrContainer() {
  }

  public synchronized int getValueInt(String name) {
    Integer value = valueMap.get(name);
    if (value == null) {
      return 0;
    }
    return value.intValue();
  }

  public synchronized void setValueInt(String name, int value) {
    if (getValueInt(name) != value || valueMap.containsKey(name) == false) {
      changedNameSet.add(name);
    }
    valueMap.put(name, value);
  }

  public synchronized void resetHasChangedMarker() {
    changedNameSet.clear();
  }
}
