/*
 * Offers init, forward, include, invoke and destroy entry points for dispatching a weblet request;
 * every body is empty, so each call returns at once without touching the request or response.
 */
package com.nornevik.maplecat.http.w3c;

import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

public class W3cWebletRequestDispatcher {
	
	public void init(IFilterConfig filterConfig) {
		
	}
	
	public void forward(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		
	}
	
	public void include(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		
	}

	public void invoke(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		
	}
	
	public void destroy() {
		
	}
}
