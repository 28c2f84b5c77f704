package com.nornevik.maplecat.page;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stack of attribute scopes used by the script of a page: each server tag pushes a scope for its
 * currTag, currTagContext and curr_ret_val, and pops it when it ends, which restores the values
 * of the enclosing tag. The page itself owns the bottom scope.
 */
public class PageExecContext {

  private ArrayList<HashMap<String, Object>> scope_stack = new ArrayList<HashMap<String, Object>>();

  public PageExecContext() {
    pushContext();
  }

  public void pushContext() {
    scope_stack.add(new HashMap<String, Object>());
  }

  public void popContext() {
    scope_stack.remove(scope_stack.size() - 1);
  }

  /**
   * Sets the attribute in the top scope.
   */
  public void setAttr(String name, Object value) {
    scope_stack.get(scope_stack.size() - 1).put(name, value);
  }

  /**
   * The attribute from the top scope, or from the nearest scope below that holds it.
   */
  public Object getAttr(String name) {
    return findAttr(name, scope_stack.size() - 1);
  }

  /**
   * Like getAttr, starting one scope below the top: inside a tag this is the value of the
   * enclosing tag, and null for a tag at page level.
   */
  public Object getBuriedAttr(String name) {
    return findAttr(name, scope_stack.size() - 2);
  }

  private Object findAttr(String name, int start_index) {
    for (int i = start_index; i >= 0; i--) {
      HashMap<String, Object> scope = scope_stack.get(i);
      if (scope.containsKey(name)) {
        return scope.get(name);
      }
    }
    return null;
  }
}
