package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Synchronized String to Object context that keeps insertion order. Null values are allowed;
 * a missing key reads as null.
 */
public class AttrContext
{
	private final LinkedHashMap<String, Object> attrMap;

	public AttrContext()
	{
		attrMap = new LinkedHashMap<String, Object>();
	}

	private AttrContext(LinkedHashMap<String, Object> p_attrMap)
	{
		attrMap = p_attrMap;
	}

	/** Shallow copy: a new map holding the same value references. */
	public synchronized AttrContext createCopy()
	{
		return new AttrContext(new LinkedHashMap<String, Object>(attrMap));
	}

	public synchronized Object getAttr(String key)
	{
		return attrMap.get(key);
	}

	public synchronized String getAttrAsStr(String key)
	{
		Object value = attrMap.get(key);
		if (value == null)
			return null;
		return (value instanceof String) ? (String)value : value.toString();
	}

	public synchronized String[] getAttrKeys()
	{
		return attrMap.keySet().toArray(new String[0]);
	}

	/** The value at the given position in insertion order. */
	public synchronized Object getValueAt(int index)
	{
		return new ArrayList<Object>(attrMap.values()).get(index);
	}

	/** The values in insertion order, in an array of typeArr's runtime type. */
	public synchronized Object[] getAttrValuesAsArr(Object[] typeArr)
	{
		return attrMap.values().toArray(typeArr);
	}

	public synchronized boolean hasAttr(String key)
	{
		return attrMap.containsKey(key);
	}

	public synchronized void removeAllAttrs()
	{
		attrMap.clear();
	}

	public synchronized void removeAttr(String key)
	{
		attrMap.remove(key);
	}

	public synchronized void setAttr(String key, Object value)
	{
		attrMap.put(key, value);
	}

	public synchronized int size()
	{
		return attrMap.size();
	}
}
