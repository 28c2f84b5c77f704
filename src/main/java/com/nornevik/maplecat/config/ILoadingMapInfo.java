package com.nornevik.maplecat.config;

/**
 * Maps a pattern to the name of a loaded object.
 */
public interface ILoadingMapInfo extends IPriorityInfo {
  public String getMap_pattern();

  public String getLoad_idt_name();
}
