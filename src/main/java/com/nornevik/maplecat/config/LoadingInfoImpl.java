/*
 * Holds what a cache needs to build one named object: the identity name, the class name, a string
 * attribute map, and the five priority parts. The constructor fixes the name and the priority
 * parts. A carton then sets the class name and fills the attributes through setAttr or
 * setAttrsFrom. The getters of ILoadingInfo and IPriorityInfo return the stored fields as they
 * are.
 */
package com.nornevik.maplecat.config;

import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.StrAttrContext;

/**
 * Loading info built by a carton. Equality is identity, so an old and a new info with the same
 * values stay two entries for the listeners. Attributes may be changed in place.
 */
public class LoadingInfoImpl implements ILoadingInfo {
  private String idt_name = null;
  /**
   * Stays null until setLoadClassName is called, because the constructor does not take it.
   */
  private String load_class_name = null;
  private FilePriorityCard filePriorityCard = null;
  private String delegate_priority_str = null;
  private String usr_specified_priority_str = null;
  private String hierarchy_priority_str = null;
  private String sib_priority_str = null;
  private StrAttrContext attrContext = new StrAttrContext();

  public LoadingInfoImpl(String idt_name, FilePriorityCard filePriorityCard,
      String delegate_priority_str, String usr_specified_priority_str,
      String hierarchy_priority_str, String sib_priority_str) {
    this.idt_name = idt_name;
    this.filePriorityCard = filePriorityCard;
    this.delegate_priority_str = delegate_priority_str;
    this.usr_specified_priority_str = usr_specified_priority_str;
    this.hierarchy_priority_str = hierarchy_priority_str;
    this.sib_priority_str = sib_priority_str;
  }

  public String getIdt_Name() {
    return idt_name;
  }

  public String getLoadClassName() {
    return load_class_name;
  }

  public void setLoadClassName(String load_class_name) {
    this.load_class_name = load_class_name;
  }

  public String getAttr(String name) {
    return attrContext.getAttr(name);
  }

  public String[] getAttrKeys() {
    return attrContext.getAttrKeys();
  }

  public void setAttr(String name, String value) {
    attrContext.setAttr(name, value);
  }

  /** Copies every attribute of another info; null copies nothing. */
  public void setAttrsFrom(LoadingInfoImpl other) {
    if (other != null) {
      for (String name : other.getAttrKeys()) {
        // Keys already present here are overwritten and keys found only here are kept, so the
        // result is a merge rather than a copy.
        attrContext.setAttr(name, other.getAttr(name));
      }
    }
  }

  /**
   * Changes this instance in place, so every holder of the same instance sees the removal.
   */
  public void removeAttr(String name) {
    attrContext.removeAttr(name);
  }

  public FilePriorityCard getFilePriorityCard() {
    return filePriorityCard;
  }

  public String getDelegate_priority_str() {
    return delegate_priority_str;
  }

  public String getUsr_specified_priority_str() {
    return usr_specified_priority_str;
  }

  public String getHierarchy_priority_str() {
    return hierarchy_priority_str;
  }

  public String getSib_priority_str() {
    return sib_priority_str;
  }
}
