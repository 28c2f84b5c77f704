/*
 * Keeps a per-session request counter: each request creates or reuses a session, stores the count
 * plus one under "count", and writes the new value as plain text.
 */
package com.nornevik.maplecat.session;

import com.nornevik.weppli.AWeblet;
import com.nornevik.weppli.IHttpSessionContext;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

/** Test weblet: counts the requests of its session and prints "count=N". */
public class CountingWeblet extends AWeblet {
  public void handleRequest(IHttpWebletRequest req, IHttpWebletResponse res) {
    // Passing true means a client that arrives without a session still gets one on its first
    // request.
    IHttpSessionContext session = req.getSessionContext(true);
    Integer count = (Integer) session.getAttr("count");
    // A missing attribute means the session is new, so counting starts at 1.
    count = (count == null) ? 1 : count + 1;
    session.setAttr("count", count);
    res.setContentType("text/plain");
    res.getBodyWriter().write("count=" + count);
  }
}
