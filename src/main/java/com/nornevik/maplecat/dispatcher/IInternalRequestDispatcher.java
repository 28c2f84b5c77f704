package com.nornevik.maplecat.dispatcher;

import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IRequestDispatcher;

/**
 * A request dispatcher that also runs the first request of a connection (invoke), through the
 * filter chain or the end-point filter attached to it.
 */
public interface IInternalRequestDispatcher extends IRequestDispatcher {
  public void invoke(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);

  public void setAttachedFilterChain(IFilterChain attachedFilterChain);

  public void setAttachedEndPointFilter(IEndPointFilter attachedEndPointFilter);
}
