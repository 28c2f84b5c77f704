package com.nornevik.weppli.nsp.ntag;

import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.IPageContext;

/**
 * Tag-level scope with its own attributes, plus access to the enclosing page context, the request
 * and the response.
 */
public interface ITagContext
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

	/**
	 * This lets a tag reach page attributes beyond its own scope.
	 */
	public IPageContext getPageContext();

	public IWeppliContext getWeppliContext();

	public IHttpWebletRequest getRequest();

	public IHttpWebletResponse getResponse();
}
