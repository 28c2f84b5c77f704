package com.nornevik.weppli.nsp.ntag;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

/**
 * Call order: handleStartTag, then handleBeforeBodyEval. The body is evaluated again while
 * handleAfterBodyEval returns EVAL_TAG_BODY_AGAIN, and handleEndTag comes last.
 */
public interface ITag
{
  /** Constants */
  public static final int SKIP_TAG_BODY_EVAL = -1; // returned from handleStartTag
  /**
   * The three control values are distinct, -1, 1 and 2, so callers can compare with ==.
   */
  public static final int CONT_EVAL = 1; // returned from handleStartTag
  public static final int EVAL_TAG_BODY_AGAIN = 2; // returned from handleAfterBodyEval

  /**
   *  Return the parent tag if there is any, otherwise returns null.
   *
   * @return  - parent ITag object or null.
   */
  public ITag getParentTag();
  /**
  *  Return the body buffer of the parent if there is any, otherwise returns null.
  *
  * @return  - the parent buffer object or null.
  */
 public ANspBodyBuffer getParentBodyBuffer();


  /**
  *  Return the tag body buffer if there is any, otherwise returns null.
  *
  * @return  - the buffer object
  */
  public ANspBodyBuffer getBodyBuffer();


  /**
   * Provide the tag context object so that the tag can make use of it.
   *
   * @return - ITagContext
   */
  public ITagContext getTagContext();

  /**
   * Setting the tag context object, so that the tag can query for the page attributes.
   *
   * @param tag_context - a tag context
   */
  public void setTagContext(ITagContext tag_context);


  /**
   * Initializes the attributes of the tag.
   */
  public void initTagAttrs();

  /**
   * Attribute values are plain Strings keyed by attribute name.
   */
  public String getTagAttr(String attr_name);


  public void setTagAttr(String attr_name, String attr_value);

  /* ***********************************************************************************************
   * Methods for Tags
   */
  /**
   * Handles the opening of the tag.
   *
   * This is the first method to be called for a tag to handle
   *
   * @return SKIP_TAG_BODY_EVAL or CONT_EVAL const values
   */
  public int handleStartTag();

  /**
	 * Called after the start of the tag has been handled, before the body of the tag is evaluated.
	 * In this method, the tag should do all the operations that
	 * should / could be done before the evaluation of the body is done.
	 *
	 * @return an evaluation control const value
	 */
	public int handleBeforeBodyEval();

	/**
	 * May return
	 * EVAL_TAG_BODY_AGAIN, SKIP_TAG_BODY_EVAL.
	 *
	 * If it returns EVAL_TAG_BODY_AGAIN, evaluation will be repetitive.
	 *
	 * If it returns SKIP_TAG_BODY_EVAL, the evaluation continues after body.
	 *
	 * @return EVAL_TAG_BODY_AGAIN or SKIP_TAG_BODY_EVAL const values
	 */
	public int handleAfterBodyEval();

	/**
	 * After the body evaluation, the handleEndTag should print the output of the tag to the output stream.
	 *
	 * @return an evaluation control const value
	 */
	public int handleEndTag();

}
