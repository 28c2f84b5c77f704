/*
 * Drives StdThread through a subclass that counts its processRun calls and signals each call
 * through a semaphore. Activate starts the loop, and passivate and shutdown stop it. A stop is
 * checked by the count staying still over 100 ms. A processRun that throws must not end the loop.
 */
package jp.nihonsoft.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class StdThreadTest
{
	static class CountingThread extends StdThread
	{
		final AtomicInteger runs = new AtomicInteger();
		final Semaphore ran = new Semaphore(0);

		protected boolean processRun()
		{
			runs.incrementAndGet();
			ran.release();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}
			return true;
		}
	}

	@Test
	void activatePassivateAndShutdown() throws Exception
	{
		CountingThread t = new CountingThread();
		t.activate();
		assertTrue(t.isRunning());
		assertTrue(t.ran.tryAcquire(5, TimeUnit.SECONDS));

		t.passivate();
		assertFalse(t.isRunning());
		// The 50 ms wait lets a run already in progress finish before the count is sampled.
		Thread.sleep(50);
		int parked_runs = t.runs.get();
		Thread.sleep(100);
		assertTrue(t.runs.get() == parked_runs, "no processRun while passivated");

		// Old permits are drained so that the next tryAcquire succeeds only on a run made after
		// reactivation.
		t.ran.drainPermits();
		t.activate();
		assertTrue(t.ran.tryAcquire(5, TimeUnit.SECONDS), "activate resumes the loop");

		t.shutdown();
		assertFalse(t.isRunning());
		Thread.sleep(50);
		int final_runs = t.runs.get();
		Thread.sleep(100);
		assertTrue(t.runs.get() == final_runs, "no processRun after shutdown");
	}

	@Test
	void throwingProcessRunDoesNotEndTheLoop() throws Exception
	{
		Semaphore ran = new Semaphore(0);
		StdThread t = new StdThread()
		{
			protected boolean processRun()
			{
				ran.release();
				throw new IllegalStateException("bad request");
			}
		};
		t.activate();
		// Two permits show that processRun was entered again after it first threw.
		assertTrue(ran.tryAcquire(2, 5, TimeUnit.SECONDS));
		t.shutdown();
	}
}
