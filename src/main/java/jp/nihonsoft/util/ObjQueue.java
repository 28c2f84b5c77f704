package jp.nihonsoft.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread-safe FIFO. get() never blocks and returns null when empty; blockingGet() waits for an
 * item and never returns null.
 */
public class ObjQueue
{
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public ObjQueue()
	{
	}

	public void put(Object obj)
	{
		queue.add(obj);
	}

	public Object get()
	{
		return queue.poll();
	}

	/** Waits until an item arrives. An interrupt does not end the wait; it is kept for later. */
	public Object blockingGet()
	{
		boolean fg_interrupted = false;
		try
		{
			while (true)
			{
				try
				{
					return queue.take();
				}
				catch (InterruptedException ie)
				{
					fg_interrupted = true;
				}
			}
		}
		finally
		{
			if (fg_interrupted)
				Thread.currentThread().interrupt();
		}
	}

	public int size()
	{
		return queue.size();
	}

	public void removeAll()
	{
		queue.clear();
	}
}
