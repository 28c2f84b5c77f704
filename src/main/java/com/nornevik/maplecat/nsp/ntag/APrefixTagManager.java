/*
 * Keeps a table from tag names to class names and builds a new tag object for each lookup, loading
 * the class through a class loader that a subclass sets. Unknown names give null, and reuseTag
 * does nothing, so instances are never pooled.
 */
package com.nornevik.maplecat.nsp.ntag;

import com.nornevik.weppli.WebletRtException;
import com.nornevik.weppli.nsp.ntag.ITag;
import com.nornevik.weppli.nsp.ntag.ITagManager;

import jp.nihonsoft.util.StrAttrContext;

public abstract class APrefixTagManager implements ITagManager
{

  ClassLoader childClassLoader = null;
  StrAttrContext tagClassContext = null;

  public APrefixTagManager()
  {
    tagClassContext = new StrAttrContext();
  }

  protected void configureChildClassLoader(ClassLoader param_childClassLoader)
  {
    // Only the first non-null loader is kept; later calls leave it unchanged.
    if (childClassLoader == null)
    {
      childClassLoader = param_childClassLoader;
    }
  }

  public void setTagMap(String tag_name, String tag_class_name)
  {
    tagClassContext.setAttr(tag_name, tag_class_name);
  }

  public void removeTag(String tag_name)
  {
    tagClassContext.removeAttr(tag_name);
  }

  /**
   * Loading is deferred to this call, so a bad class name fails only here, wrapped in
   * WebletRtException. The prefix argument is not consulted.
   */
  @Override
  public ITag getTag(String tag_prefix, String tag_name)
  {
    ITag retTag = null;
    try
    {
      if (tagClassContext.hasAttr(tag_name))
      {
        String tag_class_name = tagClassContext.getAttr(tag_name);
        Class clazz = Class.forName(tag_class_name, false, childClassLoader);
        retTag = (ITag) clazz.newInstance();
      }

      return retTag;

    } catch (Exception e)
    {

      throw new WebletRtException(e);
    }
  }

  @Override
  public void reuseTag(ITag iTag)
  {
    // do nothing
  }
}
