package jp.nihonsoft.util;

/**
 * Object that is initialised once, can be rebuilt after a configuration change, and destroyed.
 */
public interface IRebuildableObj
{
	public void init(AttrContext initAttrContext);

	public void rebuild();

	public void destroy();
}
