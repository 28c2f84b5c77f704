/*
 * Tests InternalRequestDispatcherImpl with recording proxies standing in for the request, the
 * response and the end-point filter. invoke with no filter attached answers 404, and forward
 * resets the response buffer and hands the filter a wrapped request whose query parameters are
 * decoded.
 */
package com.nornevik.maplecat.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InternalRequestDispatcherImplTest {

  /** Records each call as "name" or "name:firstArg"; answers empty arrays, "UTF-8" for Strings. */
  @SuppressWarnings("unchecked")
  static <T> T recorder(Class<T> type, List<String> calls, Object[] lastArgs) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      // A first argument that is a request is not appended, so the filter's call is recorded as
      // plain "service", while sendError(404) is recorded as "sendError:404".
      calls.add(m.getName() + (args != null && args.length > 0 && !(args[0] instanceof IHttpWebletRequest) ? ":" + args[0] : ""));
      // lastArgs must be at least as long as any recorded call's argument list.
      if (args != null && lastArgs != null) System.arraycopy(args, 0, lastArgs, 0, args.length);
      Class<?> r = m.getReturnType();
      // The defaults are an empty String[], "UTF-8" for any String, false, 0 for other primitives,
      // and null for objects.
      if (r == String[].class) return new String[0];
      if (r == String.class) return "UTF-8";
      if (r == boolean.class) return false;
      return r.isPrimitive() ? 0 : null;
    });
  }

  @Test
  void invokeWithoutTargetAnswers404() {
    List<String> calls = new ArrayList<String>();
    // No end-point filter is attached, so invoke falls back to sendError.
    new InternalRequestDispatcherImpl(null, new WebUri("/x"))
        .invoke(recorder(IHttpWebletRequest.class, new ArrayList<String>(), null),
            recorder(IHttpWebletResponse.class, calls, null));
    assertEquals(List.of("sendError:404"), calls);
  }

  @Test
  void forwardResetsBufferAndPassesAdjustedRequestWithQueryParams() {
    List<String> resCalls = new ArrayList<String>();
    List<String> filterCalls = new ArrayList<String>();
    Object[] filterArgs = new Object[3];
    WebUri webUri = new WebUri("/a/b.nsp");
    // The encoded %20 is read back as a space through getReqParam.
    webUri.setQuery_string("q=x%20y");
    InternalRequestDispatcherImpl dispatcher = new InternalRequestDispatcherImpl(null, webUri);
    dispatcher.setAttachedEndPointFilter(recorder(IEndPointFilter.class, filterCalls, filterArgs));

    dispatcher.forward(recorder(IHttpWebletRequest.class, new ArrayList<String>(), null),
        recorder(IHttpWebletResponse.class, resCalls, null));

    assertEquals(List.of("resetBuffer"), resCalls);
    assertEquals(List.of("service"), filterCalls);
    // The filter receives an AdjustedHttpWebletRequestProxy in place of the caller's request.
    assertTrue(filterArgs[0] instanceof AdjustedHttpWebletRequestProxy);
    assertEquals("x y", ((IHttpWebletRequest) filterArgs[0]).getReqParam("q"));
  }
}
