package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ordered list of Strings, synchronized on a lock object (itself unless one is given).
 */
public class StrVector
{
	private final ArrayList<String> strList;
	private final Object syncLock;

	public StrVector()
	{
		this(null, null);
	}

	public StrVector(String[] initial_arr)
	{
		this(initial_arr, null);
	}

	/**
	 * @param syncLock monitor that guards the list; null means the vector itself
	 */
	public StrVector(String[] initial_arr, Object syncLock)
	{
		strList = (initial_arr == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(initial_arr));
		this.syncLock = (syncLock == null) ? this : syncLock;
	}

	public void addStr(String str)
	{
		synchronized (syncLock)
		{
			strList.add(str);
		}
	}

	public boolean contains(String str)
	{
		synchronized (syncLock)
		{
			return strList.contains(str);
		}
	}

	public String[] getAllStrs()
	{
		synchronized (syncLock)
		{
			return strList.toArray(new String[0]);
		}
	}

	public String getStrAt(int index)
	{
		synchronized (syncLock)
		{
			return strList.get(index);
		}
	}

	public int indexOf(String str)
	{
		synchronized (syncLock)
		{
			return strList.indexOf(str);
		}
	}

	public int size()
	{
		synchronized (syncLock)
		{
			return strList.size();
		}
	}
}
