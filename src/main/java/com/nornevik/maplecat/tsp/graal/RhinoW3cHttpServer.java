/*
 * Runs an HTTP server in which one connection receptor accepts sockets into a shared queue, and a
 * pool of RhinoW3cHttpWorker instances drains that queue and a keep-alive queue. init must run
 * once before anything else to create the queues and receptor. Port, worker count and timeout are
 * kept in attrs through the setters, and rebuild applies them by reopening the socket and resizing
 * and reconfiguring the pool. start and stop activate and passivate the receptor and workers only
 * after a successful rebuild. shutdown, also reached through destroy and kill, tears everything
 * down.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.config.PrevAttrContainer;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.http.HttpServer;
import com.nornevik.maplecat.http.w3c.W3cHttpConnectionReceptor;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.time.MotorTimeManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.ObjQueue;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * RhinoW3cHttpServer class.
 * 
 * This class initializes
 * the server, and creates workers per
 * config required.
 */

public class RhinoW3cHttpServer implements HttpServer
{
	private AttrContext initAttrContext = null;

	private boolean fg_class_inited = false;
	private MotorManager motorManager = null;
	private MotorTimeManager motorTimeManager = null;

	PrevAttrContainer attrs;

	/**
	 * Holds the workers in order; a worker's index becomes the number in its name during rebuild.
	 */
	protected Vector w3cHttpWorkerVector = null;
	/**
	 * The receptor feeds this queue; every worker is handed both queues, so they share all
	 * connections.
	 */
	ObjQueue httpConnectionQueue = null;
	ObjQueue httpConnectionQueueKeepAlive = null;

	protected boolean fg_server_ready = false;
	protected boolean fg_server_running = false;
	private boolean fg_is_shutdown = false;

	private ServerSocket serverSocket = null;
	private W3cHttpConnectionReceptor w3cHttpConnectionReceptor = null;

	private String allowed_proxy_comma_delimited_str = "";


	@Override
	public void init(AttrContext p_initAttrContext)
	{
		synchronized(this)
		{
			if (!fg_class_inited)
			{
				initAttrContext = p_initAttrContext;
				try
				{
					// A missing privilege key or manager shows up as a NullPointerException, which
					// is rethrown as a config error.
					motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
					motorTimeManager = motorManager.getMotorTimeManager();

					w3cHttpWorkerVector = new Vector();
					attrs = new PrevAttrContainer();

					httpConnectionQueue = new ObjQueue();
					httpConnectionQueueKeepAlive = new ObjQueue();

					AppLogger.out.printlnDebug("Creating W3cHttpConnectionReceptor...");
					w3cHttpConnectionReceptor = new W3cHttpConnectionReceptor();
					AppLogger.out.printlnDebug("Created W3cHttpConnectionReceptor.");
				}
				catch (NullPointerException npe)
				{
					throw new ConfigRtException("Bad config", npe);
				}

				// Set only after every step succeeds, so a failed init can be retried and a
				// repeated call does nothing.
				fg_class_inited = true;
			}
		}
	}

	public boolean isShutdown()
	{
		return fg_is_shutdown;
	}

	public boolean isReady()
	{
		return fg_server_ready;
	}

	public boolean isRunning()
	{
		return fg_server_running;
	}

	public void rebuild()
	{
		synchronized(this)
		{
			try
			{
				// The server is stopped first, so workers are reconfigured only while idle.
				if (fg_server_running) //stop if its running before rebuild
				{
					stop();
				}
				//Assume we need to rebuild
				fg_server_ready = false;
				AppLogger.out.printlnDebug("Building w3c Http Server...");

				//replace and clear server socket if we need to
				if (serverSocket == null || serverSocket.getLocalPort() != this.getPort())
				{
					// Entered only when no socket exists or the configured port changed. On the
					// same port, the socket and queued connections are kept.
					if (serverSocket != null)
					{
						try
						{
							serverSocket.close();
						}
						catch (IOException ioe)
						{
							//Handle already shutdown server
						}
					}

					// Queued entries are dropped before the new socket opens. The receptor is
					// passivated and spun on until it stops, before it gets the new socket.
					httpConnectionQueue.removeAll();
					httpConnectionQueueKeepAlive.removeAll();
					serverSocket = new ServerSocket(this.getPort());
					if (w3cHttpConnectionReceptor.isRunning())
					{
						w3cHttpConnectionReceptor.passivate();
						while(w3cHttpConnectionReceptor.isRunning()){}
					}
					w3cHttpConnectionReceptor.setServerSocket(serverSocket);
					w3cHttpConnectionReceptor.setHttpConnectionQueue(httpConnectionQueue);
				}

				AppLogger.out.printlnDebug("W3c Http Server listening on port: " + this.getPort());

				int worker_count = this.getWorker_count();
				RhinoW3cHttpWorker w3cHttpWorker = null;
				// Positive means grow, negative means shrink. For example, 4 configured with 6
				// existing gives -2 and removes two, while 4 with 1 existing adds three.
				int worker_count_diff = worker_count - w3cHttpWorkerVector.size();

				if(worker_count_diff < 0)
				{
					RhinoW3cHttpWorker temp_worker = null;
					while(worker_count_diff != 0)
					{
						// Removes from the front. Each worker is unregistered from per-minute
						// events before shutdown, so the time manager no longer calls it.
						temp_worker = (RhinoW3cHttpWorker)w3cHttpWorkerVector.remove(0);
						this.motorTimeManager.removePerMinuteTimedEventListener(temp_worker);
						temp_worker.shutdown();
						++worker_count_diff;
					}
				}
				else if(worker_count_diff > 0)
				{
					while(worker_count_diff != 0)
					{
						w3cHttpWorker = new RhinoW3cHttpWorker();
						// Each worker gets its own copy of the init context.
						w3cHttpWorker.init( this.initAttrContext.createCopy());
						w3cHttpWorkerVector.add(w3cHttpWorker);
						this.motorTimeManager.addPerMinuteTimedEventListener(w3cHttpWorker);
						--worker_count_diff;
					}
				}
				// The pool size now equals worker_count, so every worker is renamed by position
				// and gets the current queues, timeout and proxy list before rebuilding.
				for(int i=0;i<worker_count;++i)
				{
					w3cHttpWorker = (RhinoW3cHttpWorker)w3cHttpWorkerVector.get(i);
					w3cHttpWorker.setHttpConnectionQueue(httpConnectionQueue);
					w3cHttpWorker.setHttpConnectionQueueKeepAlive(httpConnectionQueueKeepAlive);
					w3cHttpWorker.setTimeout_ms(this.getWorker_timeout_ms());
					w3cHttpWorker.setWorker_name("RhinoW3cHttpWorker " + i);
					w3cHttpWorker.setAllowed_proxy_arr(GenUtils.parseCommaDelimitedToStrArray(this.allowed_proxy_comma_delimited_str));
					w3cHttpWorker.rebuild();
				}

				AppLogger.out.printlnDebug("W3c Http Server Built.");
				// The change marker is cleared and ready is set only when the build completes. Any
				// exception becomes a ConfigRtException and leaves ready false.
				attrs.resetHasChangedMarker();
				fg_server_ready = true;

				} catch(Exception e) {throw new ConfigRtException(e);}
		} //end synchronized
	}

	public int getPort()
	{
		return attrs.getValueInt("server_port");
	}

	public void setPort(int port)
	{
		attrs.setValueInt("server_port", port);
	}

	public int getWorker_count()
	{
		return attrs.getValueInt("worker_count");
	}

	public void setWorker_count(int worker_count)
	{
		attrs.setValueInt("worker_count", worker_count);
	}

	public int getWorker_timeout_ms()
	{
		return attrs.getValueInt("worker_timeout_ms");
	}

	public void setWorker_timeout_ms(int worker_timeout_ms)
	{
		attrs.setValueInt("worker_timeout_ms", worker_timeout_ms);
	}

	public void start()
	{
		synchronized(this)
		{
			// Does nothing unless rebuilt and not already running. Parts still running from before
			// are left as they are.
			if (fg_server_ready)
			{
				if (!fg_server_running)
				{
					AppLogger.out.printlnDebug("W3c Http Server Starting...");

					if (!w3cHttpConnectionReceptor.isRunning())
					{
						AppLogger.out.printlnDebug("Activating w3cHttpConnectionReceptor...");
						w3cHttpConnectionReceptor.activate();
					}
					else
					{
						AppLogger.out.printlnDebug("Skipping activate(), w3cHttpConnectionReceptor is still running.");
					}

					int size = w3cHttpWorkerVector.size();
					RhinoW3cHttpWorker temp_worker = null;
					for(int i=0;i<size;++i)
					{
						temp_worker = (RhinoW3cHttpWorker)w3cHttpWorkerVector.get(i);
						if (!temp_worker.isRunning())
						{
							AppLogger.out.printlnDebug("Activating " + temp_worker.getWorker_name() + "...");
							temp_worker.activate();
						}
						else
						{
							AppLogger.out.printlnDebug("Skipping activate(), " + "RhinoW3cHttpWorker" + "(" + temp_worker.getWorker_name() + ")" + " is still running.");
						}
					}

					fg_server_running = true;
					AppLogger.out.printlnDebug("W3c Http Server Started.");
				}
			}
		}
	}

	public void stop()
	{
		synchronized(this)
		{
			if (fg_server_ready)
			{
				if (fg_server_running)
				{
					AppLogger.out.printlnDebug("W3c Http Server Stopping...");

					// The receptor stops first so no new connections are queued. All workers are
					// signalled before any wait, so they wind down together, and each is then spun
					// on until it finishes its current connection.
					w3cHttpConnectionReceptor.passivate();

					RhinoW3cHttpWorker temp_worker = null;
					int size = w3cHttpWorkerVector.size();
					for(int i=0;i<size;++i)//send all passivation
					{
						temp_worker = (RhinoW3cHttpWorker)w3cHttpWorkerVector.get(i);
						temp_worker.passivate();
					}
					for(int i=0;i<size;++i)//wait for all workers to passivate
					{
						temp_worker = (RhinoW3cHttpWorker)w3cHttpWorkerVector.get(i);
						AppLogger.out.printlnDebug("Waiting for " + temp_worker.getWorker_name() + " to stop...");
						while(temp_worker.isProcessingConnection()){}
					}

					fg_server_running = false;
					AppLogger.out.printlnDebug("W3c Http Server Stopped.");
				}
			}
		}
	}

	public void destroy()
	{
		shutdown();
	}

	/**
	 * The socket is closed before shutdown, and the finally block runs shutdown even if closing
	 * fails.
	 */
	public void kill()
	{
		try
		{
			AppLogger.out.printlnDebug("killing w3cHttpServer serverSocket...");
			if (this.serverSocket != null)
			{
				this.serverSocket.close();
			}
			AppLogger.out.printlnDebug("killed w3cHttpServer serverSocket.");
		}
		catch (IOException ioe)
		{
			//ignore exception
		}
		finally
		{
			shutdown();
		}
	}

	public void shutdown()
	{
		AppLogger.out.printlnDebug("W3c Http Server Shutting down...");

		// Dereferences the receptor and worker list, so init must have run. Unlike stop, this
		// method takes no lock of its own.
		if (fg_server_running)
		{
			this.stop();
		}
		w3cHttpConnectionReceptor.shutdown();
		int size = w3cHttpWorkerVector.size();
		for(int i=0;i<size;++i)//shutdown all
		{
			((RhinoW3cHttpWorker)w3cHttpWorkerVector.get(i)).shutdown();
		}
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException ioe)
			{
				//Handle already shutdown server
			}
		}
		fg_is_shutdown = true;
		AppLogger.out.printlnDebug("W3c Http Server Shut down.");
	}

	/**
	 * Only stored here; the list is parsed and passed to workers on the next rebuild.
	 */
	public void setAllowed_proxies(String allowed_proxy_comma_delimited_str)
	{
		this.allowed_proxy_comma_delimited_str = allowed_proxy_comma_delimited_str;
	}
}
