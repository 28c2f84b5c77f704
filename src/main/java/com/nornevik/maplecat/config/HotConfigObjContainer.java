package com.nornevik.maplecat.config;

import java.util.Vector;

import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The child objects of one configurable object, in order. A child matches a DOM node when the
 * node name is its element name and, if it has an identifying attribute, the node carries the
 * same value for it; each child matches at most one node and each node at most one child.
 * beginConfig() takes a snapshot of the list; commitConfig() destroys the children removed in the
 * transaction and commits the others; rollbackConfig() destroys the children added, rolls the
 * others back and restores the snapshot, removed children included.
 */
public class HotConfigObjContainer {
  private Vector<IHotConfigurableObj> hotConfigObjVector = new Vector<IHotConfigurableObj>();
  private Vector<IHotConfigurableObj> begin_hotConfigObjVector = null;
  private Vector<IHotConfigurableObj> addedHotConfigObjVector = new Vector<IHotConfigurableObj>();
  private Vector<IHotConfigurableObj> removedHotConfigObjVector = new Vector<IHotConfigurableObj>();

  public HotConfigObjContainer() {
  }

  /**
   * For each node in order, the index of its matching child, or -1.
   */
  private int[] matchNodes(NodeList nodeList) {
    int node_count = nodeList.getLength();
    int[] ret_child_index_arr = new int[node_count];
    boolean[] fg_child_matched_arr = new boolean[hotConfigObjVector.size()];
    for (int i = 0; i < node_count; i++) {
      ret_child_index_arr[i] = -1;
      Node node = nodeList.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      for (int j = 0; j < fg_child_matched_arr.length; j++) {
        if (fg_child_matched_arr[j] == false && matches(hotConfigObjVector.get(j), node)) {
          fg_child_matched_arr[j] = true;
          ret_child_index_arr[i] = j;
          break;
        }
      }
    }
    return ret_child_index_arr;
  }

  private boolean matches(IHotConfigurableObj hotConfigObj, Node node) {
    if (!node.getNodeName().equals(hotConfigObj.getElement_name())) {
      return false;
    }
    if (hotConfigObj.hasIdt_attr()) {
      return ((Element) node).getAttribute(hotConfigObj.getIdt_attr_name())
          .equals(hotConfigObj.getIdt_attr_value());
    }
    return true;
  }

  public synchronized HotConfigObjList getDeletedHotConfigObjListFromNodeList(NodeList nodeList) {
    int[] child_index_arr = matchNodes(nodeList);
    boolean[] fg_child_matched_arr = new boolean[hotConfigObjVector.size()];
    for (int i = 0; i < child_index_arr.length; i++) {
      if (child_index_arr[i] != -1) {
        fg_child_matched_arr[child_index_arr[i]] = true;
      }
    }
    HotConfigObjList ret_list = new GenericHotConfigObjList();
    for (int j = 0; j < fg_child_matched_arr.length; j++) {
      if (fg_child_matched_arr[j] == false) {
        ret_list.add(hotConfigObjVector.get(j));
      }
    }
    return ret_list;
  }

  public synchronized NodeList getExistingHotConfigNodeListFromNodeList(NodeList nodeList) {
    return selectNodes(nodeList, true);
  }

  public synchronized NodeList getNewHotConfigNodeListFromNodeList(NodeList nodeList) {
    return selectNodes(nodeList, false);
  }

  private NodeList selectNodes(NodeList nodeList, boolean fg_matched) {
    int[] child_index_arr = matchNodes(nodeList);
    VectorNodeList ret_list = new VectorNodeList();
    for (int i = 0; i < child_index_arr.length; i++) {
      if ((child_index_arr[i] != -1) == fg_matched) {
        ret_list.nodeVector.add(nodeList.item(i));
      }
    }
    return ret_list;
  }

  public synchronized void removeHotConfigObjs(HotConfigObjList hotConfigObjList) {
    for (int i = 0; i < hotConfigObjList.getLength(); i++) {
      IHotConfigurableObj hotConfigObj = hotConfigObjList.getItemAt(i);
      if (hotConfigObjVector.remove(hotConfigObj)) {
        removedHotConfigObjVector.add(hotConfigObj);
      }
    }
  }

  /**
   * Each node goes to the child it matches, inside a transaction of that child.
   */
  public synchronized void updateConfigs(NodeList nodeList) throws ConfigException {
    int[] child_index_arr = matchNodes(nodeList);
    Vector<IHotConfigurableObj> temp_vector = new Vector<IHotConfigurableObj>(hotConfigObjVector);
    for (int i = 0; i < child_index_arr.length; i++) {
      if (child_index_arr[i] != -1) {
        IHotConfigurableObj hotConfigObj = temp_vector.get(child_index_arr[i]);
        hotConfigObj.beginConfig();
        hotConfigObj.updateConfig(nodeList.item(i));
      }
    }
  }

  /**
   * The object arrives already initialised and updated.
   */
  public synchronized void addNewHotConfigObj(IHotConfigurableObj hotConfigObj) {
    hotConfigObjVector.add(hotConfigObj);
    addedHotConfigObjVector.add(hotConfigObj);
  }

  public synchronized void beginConfig() {
    begin_hotConfigObjVector = new Vector<IHotConfigurableObj>(hotConfigObjVector);
    addedHotConfigObjVector.clear();
    removedHotConfigObjVector.clear();
  }

  public synchronized void commitConfig() {
    for (IHotConfigurableObj hotConfigObj : removedHotConfigObjVector) {
      hotConfigObj.destroy();
    }
    for (IHotConfigurableObj hotConfigObj : new Vector<IHotConfigurableObj>(hotConfigObjVector)) {
      hotConfigObj.commitConfig();
    }
    begin_hotConfigObjVector = null;
    addedHotConfigObjVector.clear();
    removedHotConfigObjVector.clear();
  }

  public synchronized void rollbackConfig() {
    // An added child is destroyed with the values it was given, not rolled back to its defaults
    // first, so it unregisters what it registered.
    for (IHotConfigurableObj hotConfigObj : new Vector<IHotConfigurableObj>(hotConfigObjVector)) {
      if (addedHotConfigObjVector.contains(hotConfigObj)) {
        hotConfigObj.destroy();
      }
      else {
        hotConfigObj.rollbackConfig();
      }
    }
    if (begin_hotConfigObjVector != null) {
      hotConfigObjVector = begin_hotConfigObjVector;
      begin_hotConfigObjVector = null;
    }
    addedHotConfigObjVector.clear();
    removedHotConfigObjVector.clear();
  }

  public synchronized void destroy() {
    for (IHotConfigurableObj hotConfigObj : hotConfigObjVector) {
      hotConfigObj.destroy();
    }
    hotConfigObjVector.clear();
  }

  /**
   * A NodeList over nodes picked from another NodeList.
   */
  private static class VectorNodeList implements NodeList {
    private Vector<Node> nodeVector = new Vector<Node>();

    public Node item(int index) {
      if (index < 0 || index >= nodeVector.size()) {
        return null;
      }
      return nodeVector.get(index);
    }

    public int getLength() {
      return nodeVector.size();
    }
  }
}
