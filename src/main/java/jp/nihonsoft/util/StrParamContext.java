package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-valued String parameters, names kept in insertion order.
 */
public class StrParamContext implements Cloneable
{
	private LinkedHashMap<String, ArrayList<String>> paramMap = new LinkedHashMap<String, ArrayList<String>>();

	public StrParamContext()
	{
	}

	/** Appends a value to the name's values. */
	public synchronized void addParam(String name, String value)
	{
		ArrayList<String> valueList = paramMap.get(name);
		if (valueList == null)
		{
			valueList = new ArrayList<String>();
			paramMap.put(name, valueList);
		}
		valueList.add(value);
	}

	/** The first value of the name, or null. */
	public synchronized String getParam(String name)
	{
		ArrayList<String> valueList = paramMap.get(name);
		return (valueList == null || valueList.isEmpty()) ? null : valueList.get(0);
	}

	public synchronized String[] getUniqueParamKeys()
	{
		return paramMap.keySet().toArray(new String[0]);
	}

	/** A copy whose value lists are its own, so adding to it leaves this context unchanged. */
	public synchronized Object clone()
	{
		StrParamContext copy;
		try
		{
			copy = (StrParamContext)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
		copy.paramMap = new LinkedHashMap<String, ArrayList<String>>();
		for (Map.Entry<String, ArrayList<String>> e : paramMap.entrySet())
			copy.paramMap.put(e.getKey(), new ArrayList<String>(e.getValue()));
		return copy;
	}
}
