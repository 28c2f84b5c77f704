package jp.nihonsoft.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Synchronized ordered list of objects; contains, indexOf and removeObj use equals.
 */
public class ObjVector
{
	private final ArrayList<Object> objList;

	public ObjVector()
	{
		objList = new ArrayList<Object>();
	}

	public ObjVector(Object[] initial_arr)
	{
		objList = (initial_arr == null) ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(initial_arr));
	}

	public synchronized void addObj(Object obj)
	{
		objList.add(obj);
	}

	public synchronized void removeObj(Object obj)
	{
		objList.remove(obj);
	}

	public synchronized boolean contains(Object obj)
	{
		return objList.contains(obj);
	}

	public synchronized int indexOf(Object obj)
	{
		return objList.indexOf(obj);
	}

	public synchronized Object getObjAt(int index)
	{
		return objList.get(index);
	}

	public synchronized int size()
	{
		return objList.size();
	}

	/** Snapshot of the objects in an array of typeArr's runtime type. */
	public synchronized Object[] getAllObjsAsArr(Object[] typeArr)
	{
		return objList.toArray(typeArr);
	}
}
