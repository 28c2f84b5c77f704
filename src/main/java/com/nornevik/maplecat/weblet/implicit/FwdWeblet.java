package com.nornevik.maplecat.weblet.implicit;

import com.nornevik.weppli.AWeblet;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IRequestDispatcher;

/**
 * The weblet of a FwdMapper: forwards each request to the weppli-relative path in its init
 * attribute target_uri_path, or answers 404 when nothing is there.
 */
public class FwdWeblet extends AWeblet {

  public void handleRequest(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse) {
    String target_uri_path = getWebletConfig().getInitAttr("target_uri_path");
    IRequestDispatcher requestDispatcher = getWebletConfig().getWeppliContext().getRequestDispatcher(target_uri_path);
    if (requestDispatcher == null) {
      httpWebletResponse.sendError(404, "Forward target not found: " + target_uri_path);
      return;
    }
    requestDispatcher.forward(httpWebletRequest, httpWebletResponse);
  }
}
