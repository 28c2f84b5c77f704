package jp.nihonsoft.util.time;

import java.util.concurrent.CopyOnWriteArrayList;

import com.nornevik.maplecat.logger.AppLogger;

/**
 * Passive relay: it forwards an incoming TimedEvent to its own listeners once interval_ms has
 * passed, by event time, since its last forward. The first event it gets starts the count.
 */
public class TimeWorker implements ITimedEventListener
{
	private final int interval_ms;
	private final CopyOnWriteArrayList<ITimedEventListener> listenerList = new CopyOnWriteArrayList<ITimedEventListener>();
	private long last_forward_ms = -1;

	public TimeWorker(int interval_ms)
	{
		this.interval_ms = interval_ms;
	}

	public void addTimedEventListener(ITimedEventListener listener)
	{
		listenerList.addIfAbsent(listener);
	}

	public void removeTimedEventListener(ITimedEventListener listener)
	{
		listenerList.remove(listener);
	}

	public void processTimedEvent(TimedEvent timedEvent)
	{
		long time_ms = timedEvent.getTime_ms();
		synchronized (this)
		{
			if (last_forward_ms < 0)
			{
				last_forward_ms = time_ms;
				return;
			}
			if (time_ms - last_forward_ms < interval_ms)
				return;
			// keep to the schedule; start it again after a long gap
			last_forward_ms += interval_ms;
			if (time_ms - last_forward_ms >= interval_ms)
				last_forward_ms = time_ms;
		}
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
	}
}
