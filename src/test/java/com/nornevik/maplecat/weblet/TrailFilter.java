package com.nornevik.maplecat.weblet;

import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

/**
 * Test filter: appends its init attribute "name" to the response header X-Trail, sets X-Weblet-Path
 * to the request's weblet full path and path info, then goes on.
 */
public class TrailFilter implements IFilter {
  private String name = null;

  public void initConfig(IFilterConfig iFilterConfig) {
    name = iFilterConfig.getInitAttr("name");
  }

  public void handleFilter(IHttpWebletRequest req, IHttpWebletResponse res, IFilterChain chain) {
    String trail = res.getHeader("X-Trail");
    res.setHeader("X-Trail", (trail == null) ? name : trail + "," + name);
    res.setHeader("X-Weblet-Path", req.getWebletFullPath() + " " + req.getPathInfo());
    chain.handleFilter(req, res);
  }

  public void destroy() {
  }
}
