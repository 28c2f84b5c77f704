package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Map from glob patterns ('*' matches any run of characters), such as "/app/*" or "/*", to
 * values. getMappedAttr picks the matching pattern with the most literal characters, the one
 * added first on a tie.
 */
public class SortedAttrMapper
{
	private final LinkedHashMap<String, Object> attrMap = new LinkedHashMap<String, Object>();
	private final LinkedHashMap<String, Pattern> regexMap = new LinkedHashMap<String, Pattern>();

	/**
	 * @param fg_flag accepted as the caller gives it (false); it changes nothing here
	 */
	public SortedAttrMapper(boolean fg_flag)
	{
	}

	public synchronized void setMap(String pattern, Object value)
	{
		attrMap.put(pattern, value);
		regexMap.put(pattern, PriorityAndRegExPrecisionSortedParamMapper.globToRegex(pattern));
	}

	public synchronized void removeMap(String pattern)
	{
		attrMap.remove(pattern);
		regexMap.remove(pattern);
	}

	/** The value stored under exactly this pattern, or null. */
	public synchronized Object getAttr(String pattern)
	{
		return attrMap.get(pattern);
	}

	/** The value of the most specific pattern that matches str, or null. */
	public synchronized Object getMappedAttr(String str)
	{
		if (str == null)
			return null;
		String best_pattern = null;
		int best_precision = -1;
		for (Map.Entry<String, Pattern> e : regexMap.entrySet())
		{
			String pattern = e.getKey();
			int precision = pattern.replace("*", "").length();
			if (precision > best_precision && e.getValue().matcher(str).matches())
			{
				best_pattern = pattern;
				best_precision = precision;
			}
		}
		return (best_pattern == null) ? null : attrMap.get(best_pattern);
	}

	public synchronized Object[] getMapAttrValuesAsArr(Object[] typeArr)
	{
		return new ArrayList<Object>(attrMap.values()).toArray(typeArr);
	}
}
