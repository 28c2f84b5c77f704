package jp.nihonsoft.util;

import java.util.LinkedHashMap;

/**
 * Synchronized String to Object context that keeps insertion order.
 */
public class ObjAttrContext
{
	private final LinkedHashMap<String, Object> attrMap = new LinkedHashMap<String, Object>();

	public ObjAttrContext()
	{
	}

	public synchronized Object getAttr(String key)
	{
		return attrMap.get(key);
	}

	public synchronized void setAttr(String key, Object value)
	{
		attrMap.put(key, value);
	}
}
