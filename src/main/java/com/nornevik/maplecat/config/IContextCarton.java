package com.nornevik.maplecat.config;

/**
 * A carton that stands for a context (host or weppli) and hands it out.
 */
public interface IContextCarton {
  public Object getContext();
}
