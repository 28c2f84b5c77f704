package com.nornevik.maplecat.filter;

import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

/**
 * The last filter of a chain, which answers the request. processRequestUri() tells whether it takes
 * charge of the URI.
 */
public interface IEndPointFilter extends IFilter {
  public boolean processRequestUri(WebUri reqWebUri);

  public void service(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);
}
