/*
 * Runs an ordered list of filters and then a single end-point filter, one step per handleFilter
 * call, driven by the cursor filter_ptr. Each filter receives this chain's FilterChainProxy, and
 * calling handleFilter on it advances to the next step. Nothing in this class resets the cursor.
 */
package com.nornevik.maplecat.filter;

import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletRtException;

import jp.nihonsoft.util.ObjVector;

public class FilterChainImpl implements IFilterChain {
  
  ObjVector filters = null;
  IFilter endPointFilter = null;
  /**
   * Index of the next filter to run; once it equals filters.size(), the end-point filter runs
   * next.
   */
  int filter_ptr = 0;
  FilterChainProxy filterChainProxy = null;
  
  public FilterChainImpl(IFilter[] filter_arr) {
    filters = new ObjVector(filter_arr);
    filterChainProxy = new FilterChainProxy(this);
  }
  public FilterChainImpl() {
    filters = new ObjVector();
    filterChainProxy = new FilterChainProxy(this);
  }

  public void setEndPointFilter(IFilter p_endPointFilter) {
    endPointFilter = p_endPointFilter;
  }
  public void add(Object p_filter) {
    if (p_filter instanceof IFilter) {
      filters.addObj(p_filter);
    }
    else {
      throw new IllegalArgumentException();
    }
  }
  public void add(IFilter p_filter) {
    filters.addObj(p_filter);
  }
  /**
   * Counts the end-point step as well; with 2 filters, this returns true for cursor values 0, 1
   * and 2.
   */
  public boolean hasMoreFilters() {
    if (filter_ptr <= filters.size()) {
      return true;
    }
    else {
      return false;
    }
  }
  public void handleFilter(IHttpWebletRequest request, IHttpWebletResponse response) {
    // Each filter calls the next one from inside its own handleFilter on the same thread, so the
    // reentrant lock is held for the whole pass.
    synchronized(this) {
      IFilter currFilter = null;
      if (filter_ptr < filters.size()) {
        currFilter = (IFilter) filters.getObjAt(filter_ptr);
        if (currFilter == null) {
          throw new WebletRtException("Next Filter missing.");
        }
      }
      else {
        currFilter = endPointFilter;
        if (currFilter == null) {
          throw new WebletRtException("end point Filter missing.");
        }
      }
      // The cursor advances before the call, so the nested call from the filter picks up the next
      // step.
      filter_ptr++;
      currFilter.handleFilter(request, response, filterChainProxy);
    }
  }
}
