// Stand-in class in Jigsaw 2.2.6's package: Jigsaw has no HttpResponseMessage.
package org.w3c.www.http;

/**
 * Joins the server to Jigsaw 2.2.6, which has no HttpResponseMessage (its reply class
 * is HttpReplyMessage) and keeps HttpRequestMessage.getTarget() protected. Being in Jigsaw's
 * package, it can also hand out a request's raw target.
 */
public class HttpResponseMessage extends HttpReplyMessage
{
	/** The request target as sent on the request line, e.g. "/a/b?c=d". */
	public static String getTarget(HttpRequestMessage httpRequestMessage)
	{
		return httpRequestMessage.getTarget();
	}
}
