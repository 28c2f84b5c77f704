package com.nornevik.weppli;

/**
 * Passes a request on to another target: forward hands it over, include writes the target's
 * output into the current response.
 */
public interface IRequestDispatcher {
	public void forward(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);
	public void include(IHttpWebletRequest httpWebletRequest, IHttpWebletResponse httpWebletResponse);
}
