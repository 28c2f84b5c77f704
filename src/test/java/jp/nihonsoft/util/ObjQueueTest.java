/*
 * Checks ObjQueue, whose get returns null on an empty queue while blockingGet waits for a put, and
 * UniqueObjQueue, which ignores a repeated put of an object already queued and keeps
 * first-insertion order.
 */
package jp.nihonsoft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ObjQueueTest
{
	@Test
	void blockingGetWaitsForPut() throws Exception
	{
		ObjQueue queue = new ObjQueue();
		assertNull(queue.get());

		CompletableFuture<Object> taken = CompletableFuture.supplyAsync(queue::blockingGet);
		// After 100 ms the async blockingGet has had time to start waiting, and it must still be
		// pending.
		Thread.sleep(100);
		assertTrue(!taken.isDone());

		queue.put("conn");
		assertEquals("conn", taken.get(5, TimeUnit.SECONDS));
	}

	@Test
	void uniqueQueueKeepsEachObjectOnceInOrder()
	{
		UniqueObjQueue queue = new UniqueObjQueue();
		queue.put("host");
		queue.put("weppli");
		// The second host is already queued, so the size stays 2.
		queue.put("host");

		assertEquals(2, queue.size());
		assertEquals("host", queue.get());
		assertEquals("weppli", queue.get());
		assertNull(queue.get());
	}
}
