/*
 * Holds one mapping from a pattern to the name of a loaded object, together with its five priority
 * parts. The constructor sets every field once, and the class only reads them after that.
 * getMap_pattern and getLoad_idt_name give the mapping itself, and the other getters give the
 * parts that a context joins into the priority string.
 */
package com.nornevik.maplecat.config;

import com.nornevik.maplecat.priority.FilePriorityCard;

/**
 * Map info built by a carton; immutable. Equality is identity.
 */
public class LoadingMapInfoImpl implements ILoadingMapInfo {
  private String idt_name = null;
  /**
   * The name that getLoad_idt_name returns, which is the name the pattern maps to.
   */
  private String load_idt_name = null;
  /**
   * Stored exactly as given, since nothing in this class parses or validates the pattern.
   */
  private String map_pattern = null;
  private FilePriorityCard filePriorityCard = null;
  private String delegate_priority_str = null;
  private String usr_specified_priority_str = null;
  private String hierarchy_priority_str = null;
  private String sib_priority_str = null;
  private boolean fg_hanging_token_part_of_path_info = false;

  /**
   * No argument is checked, so a null is stored and later returned as it is.
   */
  public LoadingMapInfoImpl(String idt_name, String load_idt_name, String map_pattern,
      FilePriorityCard filePriorityCard, String delegate_priority_str,
      String usr_specified_priority_str, String hierarchy_priority_str,
      String sib_priority_str, boolean fg_hanging_token_part_of_path_info) {
    this.idt_name = idt_name;
    this.load_idt_name = load_idt_name;
    this.map_pattern = map_pattern;
    this.filePriorityCard = filePriorityCard;
    this.delegate_priority_str = delegate_priority_str;
    this.usr_specified_priority_str = usr_specified_priority_str;
    this.hierarchy_priority_str = hierarchy_priority_str;
    this.sib_priority_str = sib_priority_str;
    this.fg_hanging_token_part_of_path_info = fg_hanging_token_part_of_path_info;
  }

  public String getMap_pattern() {
    return map_pattern;
  }

  public String getLoad_idt_name() {
    return load_idt_name;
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
