package jp.nihonsoft.util.time;

/**
 * Receives timed events.
 */
public interface ITimedEventListener
{
	public void processTimedEvent(TimedEvent timedEvent);
}
