// Stand-in for a MongoDB server, which cannot be had here: serves an in-memory MongoDB through the
// Maven package de.bwaldvogel:mongo-java-server (MongoServer over MemoryBackend), so that mgodb in
// .tsp pages has a server to talk to.
// usage: java -cp "target/classes:target/lib/*" standin.MongoStandIn [PORT]   (default 27017)
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn
{
	public static void main(String[] args) throws InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.out.println("MONGO_READY");
		Thread.currentThread().join();
	}
}
