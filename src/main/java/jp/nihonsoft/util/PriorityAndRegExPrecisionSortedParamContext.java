package jp.nihonsoft.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamMapper.Entry;

/**
 * Registry of named params, looked up by exact name and kept in the same order as
 * PriorityAndRegExPrecisionSortedParamMapper: lower priority first, then the more precise name,
 * then the order of adding. With fg_unique_key, adding under a name already present replaces
 * that entry.
 */
public class PriorityAndRegExPrecisionSortedParamContext
{
	private final ArrayList<Entry> entryList = new ArrayList<Entry>();
	private final boolean fg_unique_key;

	/**
	 * @param fg_flag1 accepted as the callers give it (false); it changes nothing here
	 * @param fg_unique_key one entry per name
	 */
	public PriorityAndRegExPrecisionSortedParamContext(boolean fg_flag1, boolean fg_unique_key)
	{
		this.fg_unique_key = fg_unique_key;
	}

	public synchronized void addParam(String key, Object value, String priority_str)
	{
		if (fg_unique_key)
			entryList.removeIf(e -> e.key.equals(key));
		else
			entryList.removeIf(e -> e.key.equals(key) && e.value.equals(value));
		PriorityAndRegExPrecisionSortedParamMapper.insertSorted(entryList, new Entry(key, value, priority_str));
	}

	/** The first value stored under key, or null. */
	public synchronized Object getParam(String key)
	{
		for (Entry e : entryList)
			if (e.key.equals(key))
				return e.value;
		return null;
	}

	public synchronized boolean hasParam(String key)
	{
		for (Entry e : entryList)
			if (e.key.equals(key))
				return true;
		return false;
	}

	public synchronized boolean hasParamWithValue(Object value)
	{
		for (Entry e : entryList)
			if (e.value.equals(value))
				return true;
		return false;
	}

	public synchronized Object[] getParamValues()
	{
		return getParamValuesAsArr(new Object[0]);
	}

	public synchronized Object[] getParamValuesAsArr(Object[] typeArr)
	{
		ArrayList<Object> valueList = new ArrayList<Object>();
		for (Entry e : entryList)
			valueList.add(e.value);
		return valueList.toArray(typeArr);
	}

	public synchronized void removeParamWithKeyAndValue(String key, Object value)
	{
		entryList.removeIf(e -> e.key.equals(key) && e.value.equals(value));
	}

	public synchronized void removeAllParams()
	{
		entryList.clear();
	}

	/** Prints one line per entry: priority, name and value. */
	public void emit(OutputStream out)
	{
		PrintStream ps = new PrintStream(out, true);
		emit(ps);
		ps.flush();
	}

	public synchronized void emit(PrintStream out)
	{
		for (Entry e : entryList)
			out.println("[" + e.priority_str + "] " + e.key + " = " + e.value);
	}
}
