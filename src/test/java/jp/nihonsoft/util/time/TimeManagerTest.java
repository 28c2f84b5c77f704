/*
 * Checks the timer classes: TimeManager keeps calling its listeners each interval even when one of
 * them throws, and TimeWorker passes an event on only once per interval, judged by event time
 * alone.
 */
package jp.nihonsoft.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimeManagerTest
{
	@Test
	void managerCallsListenersEveryInterval() throws Exception
	{
		Semaphore ticks = new Semaphore(0);
		TimeManager manager = new TimeManager(20);
		manager.addTimedEventListener(e -> { throw new IllegalStateException("listener fails"); });
		manager.addTimedEventListener(e -> ticks.release());
		manager.activate();
		try
		{
			// Three ticks reaching the second listener show that the first listener's exception
			// did not stop the calls.
			assertTrue(ticks.tryAcquire(3, 5, TimeUnit.SECONDS));
		}
		finally
		{
			manager.shutdown();
		}
	}

	@Test
	void workerForwardsOncePerIntervalByEventTime()
	{
		List<Long> forwarded = new ArrayList<Long>();
		TimeWorker worker = new TimeWorker(60000);
		worker.addTimedEventListener(e -> forwarded.add(e.getTime_ms()));

		// Events from 0 to 125000 in steps of 1000, with an interval of 60000, are forwarded only
		// at 60000 and 120000; the event at 0 is not forwarded.
		for (long t = 0; t <= 125000; t += 1000)
			worker.processTimedEvent(new TimedEvent(t));

		assertEquals(List.of(60000L, 120000L), forwarded);
	}
}
