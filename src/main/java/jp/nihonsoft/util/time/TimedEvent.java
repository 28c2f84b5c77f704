package jp.nihonsoft.util.time;

/**
 * Tick of a TimeManager, carrying the time it was made.
 */
public class TimedEvent
{
	private final long time_ms;

	public TimedEvent(long time_ms)
	{
		this.time_ms = time_ms;
	}

	public long getTime_ms()
	{
		return time_ms;
	}
}
