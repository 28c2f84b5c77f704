/*
 * Holds the privilege key context and, in the constructor, fetches the MotorManager using the
 * master key stored in that context. It also starts an empty ordered filter mapper.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;

import jp.nihonsoft.util.ObjAttrContext;
import jp.nihonsoft.util.OrderedParamMapper;

public class FilterManager {
  
  private OrderedParamMapper filterMapper = null;
  private ObjAttrContext privilegeKeyContext = null;
  /**
   * Read once per instance from the JVM's "file.separator" property.
   */
  private String file_separator = System.getProperty("file.separator");
  private MotorManager motorManager = null;
  
  public FilterManager(ObjAttrContext privilegeKeyContext) {
    this.privilegeKeyContext = privilegeKeyContext;
    this.motorManager = Motor.getMotorManager(privilegeKeyContext.getAttr(Motor.PRIVILEGE_MASTER_KEY));
    filterMapper = new OrderedParamMapper();
  }

}
