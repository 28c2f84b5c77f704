package com.nornevik.weppli;

/**
 * A filter works around a request; it continues the chain by calling chain.handleFilter(req, res).
 */
public interface IFilter {
	public void initConfig(IFilterConfig iFilterConfig);
	public void handleFilter(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse, IFilterChain iFilterChain);
	public void destroy();
}
