package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/**
 * Multimap from glob patterns ('*' matches any run of characters) to values. A (pattern, value)
 * pair is stored once; several values may share a pattern. Entries are kept sorted:
 * <ol>
 * <li>by priority string, dotted integers compared component by component, the lower first
 * ("0.2.5" before "0.3.1"): motor.xml (file card 0) before host.xml (2) before weppli.xml (3), as
 * the script lookups ask the motor first;</li>
 * <li>then by pattern precision, the pattern with more literal (non-'*') characters first
 * ("*.nsp" before "*");</li>
 * <li>then in the order they were added.</li>
 * </ol>
 */
public class PriorityAndRegExPrecisionSortedParamMapper
{
	/** One (pattern, value, priority) entry. */
	static class Entry
	{
		final String key;
		final Object value;
		final String priority_str;
		final Pattern regex;
		final int precision;

		Entry(String key, Object value, String priority_str)
		{
			this.key = key;
			this.value = value;
			this.priority_str = priority_str;
			this.regex = globToRegex(key);
			this.precision = key.length() - countStars(key);
		}

		boolean matches(String str)
		{
			return str != null && regex.matcher(str).matches();
		}
	}

	static final Comparator<Entry> ENTRY_ORDER = new Comparator<Entry>()
	{
		public int compare(Entry a, Entry b)
		{
			int c = comparePriorityStr(a.priority_str, b.priority_str);
			if (c != 0)
				return c;
			return Integer.compare(b.precision, a.precision);
		}
	};

	private final ArrayList<Entry> entryList = new ArrayList<Entry>();

	/**
	 * The two flags are accepted as the callers give them (always false, false); they change
	 * nothing here.
	 */
	public PriorityAndRegExPrecisionSortedParamMapper(boolean fg_flag1, boolean fg_flag2)
	{
	}

	/** Adds the pair unless it is already there, keeping the sort order (stable). */
	public synchronized void addMap(String pattern, Object value, String priority_str)
	{
		if (hasMapWithKeyAndValue(pattern, value))
			return;
		insertSorted(entryList, new Entry(pattern, value, priority_str));
	}

	/** The value of the first entry whose pattern matches key, or null. */
	public synchronized Object getMappedParam(String key)
	{
		for (Entry e : entryList)
			if (e.matches(key))
				return e.value;
		return null;
	}

	/** The values of all entries whose pattern matches key, in sort order; never null. */
	public synchronized Object[] getAllMappedParamsForKeyAsArr(String key, Object[] typeArr)
	{
		ArrayList<Object> valueList = new ArrayList<Object>();
		for (Entry e : entryList)
			if (e.matches(key))
				valueList.add(e.value);
		return valueList.toArray(typeArr);
	}

	public synchronized Object[] getMapParamValuesAsArr(Object[] typeArr)
	{
		ArrayList<Object> valueList = new ArrayList<Object>();
		for (Entry e : entryList)
			valueList.add(e.value);
		return valueList.toArray(typeArr);
	}

	/** The distinct patterns, in sort order. */
	public synchronized String[] getMapParamKeys()
	{
		LinkedHashSet<String> keySet = new LinkedHashSet<String>();
		for (Entry e : entryList)
			keySet.add(e.key);
		return keySet.toArray(new String[0]);
	}

	public synchronized boolean hasMapWithKeyAndValue(String pattern, Object value)
	{
		for (Entry e : entryList)
			if (e.key.equals(pattern) && e.value.equals(value))
				return true;
		return false;
	}

	public synchronized boolean hasMapWithValue(Object value)
	{
		for (Entry e : entryList)
			if (e.value.equals(value))
				return true;
		return false;
	}

	public synchronized void removeMapWithValue(String pattern, Object value)
	{
		entryList.removeIf(e -> e.key.equals(pattern) && e.value.equals(value));
	}

	static void insertSorted(ArrayList<Entry> list, Entry entry)
	{
		int i = list.size();
		while (i > 0 && ENTRY_ORDER.compare(list.get(i - 1), entry) > 0)
			i--;
		list.add(i, entry);
	}

	/**
	 * Compares dotted priority strings component by component; a missing component counts as 0.
	 * A component that is not an integer is compared as text.
	 */
	static int comparePriorityStr(String a, String b)
	{
		String[] a_arr = (a == null) ? new String[0] : a.split("\\.");
		String[] b_arr = (b == null) ? new String[0] : b.split("\\.");
		int n = Math.max(a_arr.length, b_arr.length);
		for (int i = 0; i < n; i++)
		{
			String a_part = (i < a_arr.length) ? a_arr[i].trim() : "0";
			String b_part = (i < b_arr.length) ? b_arr[i].trim() : "0";
			int c;
			try
			{
				c = Long.compare(Long.parseLong(a_part), Long.parseLong(b_part));
			}
			catch (NumberFormatException nfe)
			{
				c = a_part.compareTo(b_part);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	static Pattern globToRegex(String glob)
	{
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int star;
		while ((star = glob.indexOf('*', start)) != -1)
		{
			if (star > start)
				sb.append(Pattern.quote(glob.substring(start, star)));
			sb.append(".*");
			start = star + 1;
		}
		if (start < glob.length())
			sb.append(Pattern.quote(glob.substring(start)));
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	private static int countStars(String str)
	{
		int count = 0;
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == '*')
				count++;
		return count;
	}
}
