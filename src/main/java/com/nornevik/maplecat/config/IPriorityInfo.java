package com.nornevik.maplecat.config;

import com.nornevik.maplecat.priority.FilePriorityCard;

/**
 * The parts a context joins into the dotted priority string of a registered info.
 */
public interface IPriorityInfo {
  public FilePriorityCard getFilePriorityCard();

  public String getDelegate_priority_str();

  public String getUsr_specified_priority_str();

  public String getHierarchy_priority_str();

  public String getSib_priority_str();
}
