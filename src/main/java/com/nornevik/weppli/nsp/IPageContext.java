package com.nornevik.weppli.nsp;

import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWeppliContext;

/**
 * Page-level scope: a named attribute map plus access to the context, request, response and
 * request path values of the page.
 */
public interface IPageContext
{
	/**
	 * Retrieves the value for a provided attribute name.
	 *
	 * @param name String of the name of the attribute
	 * @return the Object referred to by the attribute
	 */
	public Object getAttr(String name);

	/**
	 * Return a Array that contains a list of all attribute names available within this scope.
	 *
	 * @return the attribute names
	 */
	public String[] getAttrNames();

	/**
	 * Removes an attribute from the internal attributes map, using a provided attribute name.
	 *
	 * @param name Name of the Attribute to remove.
	 */
	public void removeAttr(String name);

	/**
	 * This method sets an Attribute for the provided attribute name, using an Object as the value to store.
	 *
	 * @param name Name of the Attribute to store.
	 * @param value Value of the Attribute to store.
	 */
	public void setAttr(String name, Object value);

	public IWeppliContext getWeppliContext();

	public IHttpWebletRequest getRequest();

	public IHttpWebletResponse getResponse();

	public boolean isAdjustedRequest();

	public String getRequestUriPath();

	public String getRequestUrlPath();

	public String getRawPathInfo();

	public String getPathInfo();

	public String[] getPathInfoAsStrArr();

	public String getQueryString();

	public String getWebletFullPath();

	public String getWeppliContextPath();

	public String getWebletDirPathRelativeToWeppliContext();

	public String getWebletName();

	public String getRawPathTranslated();

	public String getPathTranslated();
}
