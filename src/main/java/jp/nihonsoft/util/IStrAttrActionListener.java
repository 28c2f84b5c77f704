package jp.nihonsoft.util;

/**
 * Told when a String attribute is set or removed.
 */
public interface IStrAttrActionListener
{
	public void attrChanged(String key, String value);

	public void attrRemoved(String key);
}
