/*
 * Keeps configuration objects in insertion order and holds each at most once, as judged by
 * Vector.indexOf, which uses equals. Removing an absent object leaves the list unchanged.
 */
package com.nornevik.maplecat.config;

import java.util.Vector;

public class GenericHotConfigObjList implements HotConfigObjList {
  Vector hotConfigVector = new Vector();
  public void add(IHotConfigurableObj hotConfig  ) {
    if (hotConfigVector.indexOf(hotConfig)==-1) {
      hotConfigVector.add( hotConfig);
    }
  }

  public void remove(IHotConfigurableObj hotConfig  ) {
    if( hotConfigVector.indexOf(hotConfig) != -1 ) {
      hotConfigVector.remove(hotConfig  );
    }
  }

  public int getLength(){
    return hotConfigVector.size();
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getLength()-1.
   */
  public IHotConfigurableObj getItemAt(int index){
    return (IHotConfigurableObj)hotConfigVector.get(index);
  }

}
