/*
 * Forwards handleFilter to a wrapped chain, so filters get an IFilterChain that exposes only that
 * call and cannot be cast back to the chain's own class.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

public class FilterChainProxy implements IFilterChain {
  
  IFilterChain wrappedFilterChain = null;
  
  public FilterChainProxy(IFilterChain wrappedFilterChain) {
    this.wrappedFilterChain = wrappedFilterChain;
  }
  
  public void handleFilter(IHttpWebletRequest request, IHttpWebletResponse response) {
    wrappedFilterChain.handleFilter(request, response);
  }
  
}
