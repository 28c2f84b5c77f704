/*
 * Each method locks the context's monitor. setAttr on a key already present replaces the value but
 * keeps the key's first position.
 */
package jp.nihonsoft.util;

import java.util.LinkedHashMap;

/**
 * Synchronized String to String context that keeps insertion order. getAttrKeys()[i] pairs with
 * getAttrValues()[i].
 */
public class StrAttrContext
{
	private final LinkedHashMap<String, String> attrMap = new LinkedHashMap<String, String>();

	public StrAttrContext()
	{
	}

	public synchronized String getAttr(String key)
	{
		return attrMap.get(key);
	}

	public synchronized String[] getAttrKeys()
	{
		// Builds a fresh array on each call. The pairing with getAttrValues holds only if no
		// setAttr or removeAttr runs between the two calls.
		return attrMap.keySet().toArray(new String[0]);
	}

	public synchronized String[] getAttrValues()
	{
		return attrMap.values().toArray(new String[0]);
	}

	public synchronized boolean hasAttr(String key)
	{
		// Unlike a null from getAttr, this tells a key stored with a null value from an absent
		// key.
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

	public synchronized void setAttr(String key, String value)
	{
		attrMap.put(key, value);
	}
}
