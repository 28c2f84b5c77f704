/*
 * Per-tag context that stores the tag's own attributes alongside the request, response, page and
 * weppli context it runs in. The response is stored wrapped, so the tag's body writer feeds its
 * enclosing tag's buffer.
 */
package com.nornevik.maplecat.nsp.ntag;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.IPageContext;
import com.nornevik.weppli.nsp.ntag.ITagContext;

import jp.nihonsoft.util.AttrContext;

public class TagContextImpl implements ITagContext {

  /**
   * Tag-scoped attributes, kept apart from request or page attributes.
   */
  private AttrContext tagAttrContext = null;
  private IWeppliContext iWeppliContext = null;
  private IPageContext iPageContext = null;
  private IHttpWebletRequest iHttpWebletRequest = null;
  private IHttpWebletResponse iHttpWebletResponse = null;
  private ANspTag aNspTag = null;

  public TagContextImpl() {
    tagAttrContext = new AttrContext();
  }

  /**
   * Must be called before setResponse, which reads this tag's parent body buffer; with no tag set,
   * setResponse throws NullPointerException.
   */
  public void initNspTag(ANspTag aNspTag) {
    this.aNspTag = aNspTag;
  }

  public Object getAttr(String param_attr_name) {
    return tagAttrContext.getAttr(param_attr_name);
  }

  public String[] getAttrNames() {
    return tagAttrContext.getAttrKeys();
  }

  public void removeAttr(String param_attr_name) {
    tagAttrContext.removeAttr(param_attr_name);
  }

  public void setAttr(String param_attr_name, Object param_attr_value) {
    tagAttrContext.setAttr(param_attr_name, param_attr_value);
  }

  public IHttpWebletRequest getRequest() {
    return iHttpWebletRequest;
  }

  public void setRequest(IHttpWebletRequest iHttpWebletRequest) {
    this.iHttpWebletRequest = iHttpWebletRequest;
  }

  public IHttpWebletResponse getResponse() {
    return iHttpWebletResponse;
  }

  /**
   * getResponse therefore returns the wrapper, not the object passed in; header, status and
   * redirect calls still reach that object.
   */
  public void setResponse(IHttpWebletResponse iHttpWebletResponse) {
    this.iHttpWebletResponse = new TagHttpWebletResponseWrapper
      (iHttpWebletResponse, aNspTag.getParentBodyBuffer() );
  }

  public IPageContext getPageContext() {
    return iPageContext;
  }

  public void setPageContext(IPageContext iPageContext) {
    this.iPageContext = iPageContext;
  }

  public IWeppliContext getWeppliContext() {
    return iWeppliContext;
  }

  public void setWeppliContext(IWeppliContext iWeppliContext) {
    this.iWeppliContext = iWeppliContext;
  }
}
