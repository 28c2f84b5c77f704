package jp.nihonsoft.util.time;

import java.util.concurrent.CopyOnWriteArrayList;

import com.nornevik.maplecat.logger.AppLogger;

import jp.nihonsoft.util.StdThread;

/**
 * Thread that, once activated, sends a TimedEvent to its listeners every base interval. A
 * listener that throws is logged and the others still get the event.
 */
public class TimeManager extends StdThread
{
	private final int base_interval_ms;
	private final CopyOnWriteArrayList<ITimedEventListener> listenerList = new CopyOnWriteArrayList<ITimedEventListener>();
	private long next_tick_ms = 0;

	public TimeManager(int base_interval_ms)
	{
		this.base_interval_ms = base_interval_ms;
	}

	public void addTimedEventListener(ITimedEventListener listener)
	{
		listenerList.addIfAbsent(listener);
	}

	public void removeTimedEventListener(ITimedEventListener listener)
	{
		listenerList.remove(listener);
	}

	/** Sleeps until the next tick, then sends the event. Ticks keep to the schedule. */
	protected boolean processRun()
	{
		long now = System.currentTimeMillis();
		// first tick, or after a pause: restart the schedule from now
		if (next_tick_ms == 0 || now - next_tick_ms > base_interval_ms)
			next_tick_ms = now + base_interval_ms;
		long wait_ms = next_tick_ms - now;
		if (wait_ms > 0)
		{
			try
			{
				Thread.sleep(wait_ms);
			}
			catch (InterruptedException ie)
			{
				return true;
			}
		}
		next_tick_ms += base_interval_ms;

		TimedEvent timedEvent = new TimedEvent(System.currentTimeMillis());
		for (ITimedEventListener listener : listenerList)
		{
			try
			{
				listener.processTimedEvent(timedEvent);
			}
			catch (Throwable t)
			{
				AppLogger.out.printlnWarn("TimedEvent listener failed: " + listener);
				AppLogger.out.printWarn(t);
			}
		}
		return true;
	}
}
