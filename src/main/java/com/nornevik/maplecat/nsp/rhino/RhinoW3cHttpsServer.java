/*
 * Serves HTTPS through an SSL server socket built from a configured key store, a receptor that
 * takes connections from that socket into a queue, and a pool of RhinoW3cHttpsWorker objects that
 * are given that queue and a keep-alive queue. init() must run first; it creates the queues, the
 * receptor and the link to the motor time manager. rebuild() applies the port, key store, worker
 * count, timeout and proxy settings, and replaces the socket only when the port or key store has
 * changed. start() and stop() activate and passivate the receptor and workers, and shutdown() ends
 * them and closes the socket. Settings are stored in attrs or fields and take effect only at the
 * next rebuild().
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.config.PrevAttrContainer;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.http.HttpServer;
import com.nornevik.maplecat.http.w3c.W3cHttpConnectionReceptor;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.time.MotorTimeManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.ObjQueue;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * The HTTPS twin of RhinoW3cHttpServer: the same socket, receptor and worker pool, but the socket
 * is an SSL server socket built from the configured key store, and the workers are
 * RhinoW3cHttpsWorkers.
 */
public class RhinoW3cHttpsServer implements HttpServer
{
	
	/**
	 * Kept from init(); each new worker gets its own copy of it.
	 */
	private AttrContext initAttrContext = null;
	
	/**
	 * Makes init() run once; set only after the setup succeeds, so a failed init() can be called
	 * again.
	 */
	private boolean fg_class_inited = false;
	
	private MotorManager motorManager = null;
	private MotorTimeManager motorTimeManager = null;
	
	/**
	 * Holds port, worker count and worker timeout; rebuild() reads them and clears the changed
	 * marker at its end.
	 */
	PrevAttrContainer attrs;
	
	protected Vector w3cHttpWorkerVector = null;
	
	/**
	 * The receptor is given only the first queue; each worker is given both.
	 */
	ObjQueue httpConnectionQueue = null;
	ObjQueue httpConnectionQueueKeepAlive = null;
	
	/**
	 * Ready is true only after a rebuild() that ended without error; running is true from start()
	 * until stop().
	 */
	protected boolean fg_server_ready = false;
	protected boolean fg_server_running = false;
	
	private boolean fg_is_shutdown = false;
	
	private ServerSocket serverSocket = null;
	
	private W3cHttpConnectionReceptor w3cHttpConnectionReceptor = null;
	
	private String allowed_proxy_comma_delimited_str = "";
	
	/**
	 * Read only when rebuild() builds a new socket.
	 */
	private String keystore_file = "";
	private String keystore_type = "";
	private String keystore_password = "";
	// file, type and password of the key store the open socket was built from
	private String socket_keystore = null;
	
	/**
	 * Takes effect on the next rebuild(), which binds a new socket when these have changed.
	 */
	public void setKeystore(String keystore_file, String keystore_type, String keystore_password)
	{
		this.keystore_file = keystore_file;
		this.keystore_type = keystore_type;
		this.keystore_password = keystore_password;
	}
	
	/**
	 * Loads the key store file with the given type and password and uses the same password to
	 * unlock its keys; with nulls given, the TLS context uses the default trust managers and
	 * random source. A missing file or a wrong type or password throws, and rebuild() reports it
	 * as a ConfigRtException.
	 */
	private SSLServerSocketFactory createSslServerSocketFactory() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(keystore_type);
		try(FileInputStream keystoreInputStream = new FileInputStream(keystore_file))
		{
			keyStore.load(keystoreInputStream, keystore_password.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keystore_password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext.getServerSocketFactory();
	}
	
	@Override
	public void init(AttrContext p_initAttrContext)
	{
		synchronized(this)
		{
			if(!fg_class_inited)
			{
				initAttrContext = p_initAttrContext;
				
				try
				{
					// A NullPointerException while these are set up is reported as a bad
					// configuration.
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
				catch(NullPointerException npe)
				{
					throw new ConfigRtException("Bad config", npe);
				}
				
				fg_class_inited = true;
			}
		}
	}
	
	@Override
	public boolean isShutdown()
	{
		return(fg_is_shutdown);
	}
	
	public boolean isReady()
	{
		return(fg_server_ready);
	}
	
	public boolean isRunning()
	{
		return(fg_server_running);
	}
	
	//
	// build
	//
	@Override
	public void rebuild()
	{
		
		synchronized(this)
		{
			
			try
			{
				// stop() also locks this, which works here because Java monitors are reentrant.
				if(fg_server_running)
				{
					stop();
				}
				
				// Stays false if any later step throws, so start() does nothing until a rebuild()
				// succeeds.
				fg_server_ready = false;
				
				AppLogger.out.printlnDebug("Building w3c Https Server...");
				
				// The socket is only replaced when none exists or the port or key store has changed.
				// Otherwise the open socket and the queued connections are kept.
				String keystore = keystore_file+"\n"+keystore_type+"\n"+keystore_password;
				// The three key store settings are joined into one string, so one comparison
				// detects a change in any of them.
				if(serverSocket==null || (serverSocket.getLocalPort()!=this.getPort()) || !keystore.equals(socket_keystore))
				{
					
					// The key store is opened, and a new port bound, before the old socket is closed,
					// so a key store or port that is refused leaves the old socket serving.
					SSLServerSocketFactory sslServerSocketFactory = createSslServerSocketFactory();
					ServerSocket newServerSocket = null;
					// When only the key store changed, the old socket still holds the port, so the
					// new socket is bound in the retry loop below after the old one is closed.
					if(serverSocket==null || (serverSocket.getLocalPort()!=this.getPort()))
					{
						newServerSocket = sslServerSocketFactory.createServerSocket(getPort());
					}
					
					if(serverSocket!=null)
					{
						try
						{
							serverSocket.close();
						}
						catch(IOException ioex){}
					}
					
					// The same port is bound again once the receptor's accept() has let go of the
					// closed old socket.
					for(int tries=1; newServerSocket==null; tries++)
					{
						try
						{
							newServerSocket = sslServerSocketFactory.createServerSocket(getPort());
						}
						catch(BindException bex)
						{
							// Up to 100 attempts 10 ms apart, about one second, before the
							// BindException is passed on.
							if(tries==100) throw bex;
							Thread.sleep(10);
						}
					}
					
					// Connections still queued came from the old socket, so they are dropped.
					httpConnectionQueue.removeAll();
					httpConnectionQueueKeepAlive.removeAll();
					
					serverSocket = newServerSocket;
					socket_keystore = keystore;
					
					// The receptor is passivated and spun on until it reports it has stopped, then
					// it is given the new socket and the emptied queue; start() activates it
					// again.
					if(w3cHttpConnectionReceptor.isRunning())
					{
						w3cHttpConnectionReceptor.passivate();
						
						while(w3cHttpConnectionReceptor.isRunning()) // wait for w3cHttpConnectionReceptor to stop
						{
							continue;
						}
					}
					
					w3cHttpConnectionReceptor.setServerSocket(serverSocket);
					w3cHttpConnectionReceptor.setHttpConnectionQueue(httpConnectionQueue);
					
				}
				
				AppLogger.out.printlnDebug("W3c Https Server listening on port: "+getPort());
				
				RhinoW3cHttpsWorker w3cHttpWorker;
				
				int w3cHttpWorkerVector_size = w3cHttpWorkerVector.size();
				int temp_worker_count = this.getWorker_count();
				
				// Example: 4 workers and a count of 2 give -2, so the worker at index 0 is removed
				// twice; a count of 6 gives +2 new workers.
				int w3cHttpWorker_diff = temp_worker_count-w3cHttpWorkerVector_size;
				
				// workerを削る
				RhinoW3cHttpsWorker temp_worker;
				if(w3cHttpWorker_diff<0)
				{
					while(w3cHttpWorker_diff!=0)
					{
						temp_worker = (RhinoW3cHttpsWorker)w3cHttpWorkerVector.remove(0);
						// Taken off the per-minute timer before shutdown, so it gets no further
						// timed events.
						motorTimeManager.removePerMinuteTimedEventListener(temp_worker);
						temp_worker.shutdown();
						
						w3cHttpWorker_diff ++; 
					}
				}
				// workerを増やす
				else if(w3cHttpWorker_diff>0)
				{
					while(w3cHttpWorker_diff!=0)
					{
						w3cHttpWorker = new RhinoW3cHttpsWorker();
						w3cHttpWorker.init(initAttrContext.createCopy());
						
						w3cHttpWorkerVector.add(w3cHttpWorker);
						
						motorTimeManager.addPerMinuteTimedEventListener(w3cHttpWorker);
						
						w3cHttpWorker_diff --;
					}
				}
				
				// Every kept worker is configured again, so a new timeout or proxy list reaches
				// old workers too; names follow position and are renumbered after removals.
				for(int i=0; i<temp_worker_count; i++)
				{
					w3cHttpWorker = (RhinoW3cHttpsWorker)w3cHttpWorkerVector.get(i);
					w3cHttpWorker.setHttpConnectionQueue(httpConnectionQueue);
					w3cHttpWorker.setHttpConnectionQueueKeepAlive(httpConnectionQueueKeepAlive);
					w3cHttpWorker.setTimeout_ms(getWorker_timeout_ms());
					w3cHttpWorker.setWorker_name("RhinoW3cHttpsWorker "+i);
					
					// The comma-delimited list is parsed again for each worker.
					w3cHttpWorker.setAllowed_proxy_arr(GenUtils.parseCommaDelimitedToStrArray(this.allowed_proxy_comma_delimited_str));
					
					w3cHttpWorker.rebuild();
				}
				
				AppLogger.out.printlnDebug("W3c Https Server Built.");
				
				//周回検出マーカーをリセットする
				attrs.resetHasChangedMarker();
				
				fg_server_ready = true;
			}
			catch(Exception ex)
			{
				throw new ConfigRtException(ex);
			}
			
		}
		
	}
	
	//
	// getter / setter
	//
	
	@Override
	public int getPort()
	{
		
		return(attrs.getValueInt("server_port"));
		
	}
	
	@Override
	public void setPort(int port)
	{
		
		// Takes effect at the next rebuild(), which replaces the socket when the port differs from
		// the bound one.
		attrs.setValueInt("server_port", port);
		
	}
	
	@Override
	public int getWorker_count()
	{
		
		return(attrs.getValueInt("worker_count"));
		
	}
	
	@Override
	public void setWorker_count(int worker_count)
	{
		
		// Takes effect when rebuild() adds or removes workers to match.
		attrs.setValueInt("worker_count", worker_count);
		
	}
	
	@Override
	public int getWorker_timeout_ms()
	{
		
		return(attrs.getValueInt("worker_timeout_ms"));
		
	}
	
	@Override
	public void setWorker_timeout_ms(int worker_timeout_ms)
	{
		
		attrs.setValueInt("worker_timeout_ms", worker_timeout_ms);
		
	}
	
	@Override
	public void start()
	{
		
		synchronized(this)
		{
			
			// Does nothing unless a rebuild() succeeded and the server is not already running; a
			// receptor or worker still running is left as it is.
			if(fg_server_ready && !fg_server_running)
			{
				
				AppLogger.out.printlnDebug("W3c Https Server Starting...");
				
				if(!w3cHttpConnectionReceptor.isRunning())
				{
					AppLogger.out.printlnDebug("Activating w3cHttpConnectionReceptor...");
					w3cHttpConnectionReceptor.activate();
				}
				else
				{
					AppLogger.out.printlnDebug("Skipping activate(), w3cHttpConnectionReceptor is still running.");
				}
				
				int w3cHttpWorkerVector_size = w3cHttpWorkerVector.size();
				RhinoW3cHttpsWorker temp_worker;
				
				for(int i=0; i<w3cHttpWorkerVector_size; i++)
				{
					temp_worker = (RhinoW3cHttpsWorker)w3cHttpWorkerVector.get(i);
					
					if(!temp_worker.isRunning())
					{
						AppLogger.out.printlnDebug("Activating "+temp_worker.getWorker_name()+"...");
						temp_worker.activate();
					}
					else
					{
						AppLogger.out.printlnDebug("Skipping activate(), RhinoW3cHttpsWorker("+temp_worker.getWorker_name()+") is still running.");
					}
				}
				
				fg_server_running = true;
				
				AppLogger.out.printlnDebug("W3c Https Server Started.");
				
			}
		}
		
	}
	
	//
	// stop
	//
	
	@Override
	public void stop()
	{
		
		synchronized(this)
		{
			if(fg_server_ready && fg_server_running)
			{
				
				AppLogger.out.printlnDebug("W3c Https Server Stopping...");
				
				// The receptor stops taking connections before the workers are passivated.
				w3cHttpConnectionReceptor.passivate();
				
				int w3cHttpWorkerVector_size = w3cHttpWorkerVector.size();
				
				for(int i=0; i<w3cHttpWorkerVector_size; i++)
				{
					
					((RhinoW3cHttpsWorker)w3cHttpWorkerVector.get(i)).passivate();
					
				}
				
				RhinoW3cHttpsWorker temp_worker;
				
				for(int i=0; i<w3cHttpWorkerVector_size; i++)
				{
					temp_worker = (RhinoW3cHttpsWorker)w3cHttpWorkerVector.get(i);
					AppLogger.out.printlnDebug("Waiting for "+temp_worker.getWorker_name()+" to stop...");
					// wait for the worker to finish its current connection
					while(temp_worker.isProcessingConnection())
					{
						
					}
				}
				
				fg_server_running = false;
				
				AppLogger.out.printlnDebug("W3c Https Server Stopped.");
				
			}
		}
		
	}
	
	@Override
	public void destroy()
	{
		this.shutdown();
	}
	
	@Override
	public void kill()
	{
		
		try
		{
			AppLogger.out.printlnDebug("killing w3cHttpServer serverSocket...");
			
			// Closing the socket first ends any accept() blocked on it; shutdown() then closes it
			// again and ignores the error.
			if(serverSocket!=null) serverSocket.close();
			
			AppLogger.out.printlnDebug("killed w3cHttpServer serverSocket.");
		}
		catch (IOException ioex) { }
		finally
		{
			this.shutdown();
		}
		
		
	}
	
	//
	// shutdown
	//
	
	@Override
	public void shutdown()
	{
		
		// Needs init() to have run, since the receptor and worker list are created there. It stops
		// first if running, then shuts down the receptor and every worker and closes the socket;
		// unlike start and stop it does not lock this.
		AppLogger.out.printlnDebug("W3c Https Server Shutting down...");
		
		if(fg_server_running)
		{
			this.stop();
		}
		
		w3cHttpConnectionReceptor.shutdown();
		
		int w3cHttpWorkerVector_size = w3cHttpWorkerVector.size();
		
		for(int i=0; i<w3cHttpWorkerVector_size; i++)
		{
			
			((RhinoW3cHttpsWorker)w3cHttpWorkerVector.get(i)).shutdown();
			
		}
		
		if(serverSocket!=null)
		{
			
			try
			{
				serverSocket.close();
			}
			catch(IOException ioex){}
		}
		
		fg_is_shutdown = true;
		
		AppLogger.out.printlnDebug("W3c Https Server Shut down.");
		
	}

	@Override
	public void setAllowed_proxies(
			String allowed_proxy_comma_delimited_str)
	{
		// Stored as given; rebuild() parses it into each worker's list.
		this.allowed_proxy_comma_delimited_str = allowed_proxy_comma_delimited_str;
	}


  
}
