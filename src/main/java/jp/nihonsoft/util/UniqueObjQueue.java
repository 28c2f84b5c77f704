package jp.nihonsoft.util;

import java.util.LinkedHashSet;
import java.util.Iterator;

/**
 * Thread-safe FIFO that ignores an object already queued. get() never blocks and returns null
 * when empty.
 */
public class UniqueObjQueue
{
	private final LinkedHashSet<Object> queue = new LinkedHashSet<Object>();

	public UniqueObjQueue()
	{
	}

	public synchronized void put(Object obj)
	{
		queue.add(obj);
	}

	public synchronized Object get()
	{
		Iterator<Object> it = queue.iterator();
		if (!it.hasNext())
			return null;
		Object obj = it.next();
		it.remove();
		return obj;
	}

	public synchronized int size()
	{
		return queue.size();
	}
}
