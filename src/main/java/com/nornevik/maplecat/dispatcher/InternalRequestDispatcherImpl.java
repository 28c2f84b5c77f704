package com.nornevik.maplecat.dispatcher;

import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletRtException;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrParamContext;

/**
 * Runs a request through the attached filter chain, or, without one, through the attached
 * end-point filter; with neither the response is a 404. forward and include first wrap the request
 * in an AdjustedHttpWebletRequestProxy for the mapped URI, whose query string becomes dispatch
 * parameters.
 */
public class InternalRequestDispatcherImpl implements IInternalRequestDispatcher {
  private WeppliContextCore weppliContextCore = null;
  private WebUri mappedWebUri = null;
  private IFilterChain attachedFilterChain = null;
  private IEndPointFilter attachedEndPointFilter = null;

  public InternalRequestDispatcherImpl(WeppliContextCore weppliContextCore, WebUri mappedWebUri) {
    this.weppliContextCore = weppliContextCore;
    this.mappedWebUri = mappedWebUri;
  }

  public void setAttachedFilterChain(IFilterChain attachedFilterChain) {
    this.attachedFilterChain = attachedFilterChain;
  }

  public void setAttachedEndPointFilter(IEndPointFilter attachedEndPointFilter) {
    this.attachedEndPointFilter = attachedEndPointFilter;
  }

  public void invoke(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse) {
    if (attachedFilterChain != null) {
      attachedFilterChain.handleFilter(httpWebletRequest, httpWebletResponse);
    }
    else if (attachedEndPointFilter != null) {
      attachedEndPointFilter.service(httpWebletRequest, httpWebletResponse);
    }
    else {
      httpWebletResponse.sendError(404, "Not Found.");
    }
  }

  /**
   * The buffered output so far is dropped before the target runs.
   */
  public void forward(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse) {
    httpWebletResponse.resetBuffer();
    invoke(createAdjustedRequest(httpWebletRequest), httpWebletResponse);
  }

  public void include(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse) {
    invoke(createAdjustedRequest(httpWebletRequest), httpWebletResponse);
  }

  private IHttpWebletRequest createAdjustedRequest(IHttpWebletRequest httpWebletRequest) {
    return new AdjustedHttpWebletRequestProxy(httpWebletRequest, weppliContextCore, mappedWebUri,
        parseDispatchParams(mappedWebUri.getQuery_string(), httpWebletRequest.getCharset()));
  }

  /**
   * "a=1&b=x%20y" gives a=1 and b="x y", decoded in the request charset. Null when there is no
   * query string.
   */
  private StrParamContext parseDispatchParams(String query_string, String charset) {
    if (query_string == null || query_string.equals("")) {
      return null;
    }
    StrParamContext ret_strParamContext = new StrParamContext();
    StringTokenizer stringTokenizer = new StringTokenizer(query_string, "&");
    try {
      while (stringTokenizer.hasMoreTokens()) {
        String token = stringTokenizer.nextToken();
        int eq_ptr = token.indexOf('=');
        if (eq_ptr == -1) {
          ret_strParamContext.addParam(GenUtils.decodeFormUrl(token, charset), "");
        }
        else {
          ret_strParamContext.addParam(GenUtils.decodeFormUrl(token.substring(0, eq_ptr), charset),
              GenUtils.decodeFormUrl(token.substring(eq_ptr + 1), charset));
        }
      }
    }
    catch (UnsupportedEncodingException uee) {
      throw new WebletRtException(uee);
    }
    return ret_strParamContext;
  }
}
