// Stand-in class in Jigsaw 2.2.6's package: hands out the request target that Jigsaw keeps protected.
package org.w3c.www.http;

/**
 * Jigsaw 2.2.6 keeps HttpRequestMessage.getTarget() protected. Being in Jigsaw's package, this
 * class can hand out a request's raw target.
 */
public class HttpRequestTarget
{
	/** The request target as sent on the request line, e.g. "/a/b?c=d". */
	public static String getTarget(HttpRequestMessage httpRequestMessage)
	{
		return httpRequestMessage.getTarget();
	}
}
