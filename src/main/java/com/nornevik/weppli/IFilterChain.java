package com.nornevik.weppli;

/**
 * The rest of the filters (and the end point) a request still goes through.
 */
public interface IFilterChain {
	public void handleFilter(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);
}
