package com.nornevik.weppli.nsp.ntag;

/**
 * A tag obtained by getTag is meant to go back through reuseTag after its last call.
 */
public interface ITagManager
{
  /**
   * Return an initialized tag object.
   *
   * @param tag_type_name - the name of the tag to initialize
   * @param tag_lib_name - the name of the tag library
   * @return - the proper tag object, initialized.
   */
  public ITag getTag(String tag_type_name, String tag_lib_name);

  /**
   * Reset a tag to original settings. This should be the last method calling to the tag by the tag manager
   */
  public void reuseTag(ITag tag_obj);

}
