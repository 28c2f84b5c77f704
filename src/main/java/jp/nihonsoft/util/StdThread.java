package jp.nihonsoft.util;

import com.nornevik.maplecat.logger.AppLogger;

/**
 * A (non-daemon) thread that calls processRun() over and over while it is active.
 * <ul>
 * <li>activate() starts the thread on its first call and resumes it after passivate().</li>
 * <li>passivate() makes the loop park once the current processRun() returns.</li>
 * <li>isRunning() tells whether the thread is activated and not passivated or shut down.</li>
 * <li>shutdown() ends the loop for good once the current processRun() returns.</li>
 * </ul>
 * A false return from processRun() ends the loop; a later activate() starts a new thread. A
 * Throwable from processRun() is logged and the loop goes on.
 */
public abstract class StdThread
{
	private final Object stateLock = new Object();
	private Thread thread = null;
	private boolean fg_active = false;
	private boolean fg_shutdown = false;

	/**
	 * One unit of work.
	 * @return false to end the loop
	 */
	protected abstract boolean processRun();

	public void activate()
	{
		synchronized (stateLock)
		{
			if (fg_shutdown)
				return;
			fg_active = true;
			if (thread == null)
			{
				thread = new Thread(this::runLoop, getClass().getSimpleName());
				thread.setDaemon(false);
				thread.start();
			}
			else
			{
				stateLock.notifyAll();
			}
		}
	}

	public void passivate()
	{
		synchronized (stateLock)
		{
			fg_active = false;
		}
	}

	public boolean isRunning()
	{
		synchronized (stateLock)
		{
			return fg_active && !fg_shutdown;
		}
	}

	public void shutdown()
	{
		synchronized (stateLock)
		{
			fg_shutdown = true;
			fg_active = false;
			stateLock.notifyAll();
		}
	}

	private void runLoop()
	{
		try
		{
			while (waitUntilActive())
			{
				boolean fg_continue = true;
				try
				{
					fg_continue = processRun();
				}
				catch (Throwable t)
				{
					AppLogger.out.printlnWarn(getClass().getName() + ": processRun failed.");
					AppLogger.out.printWarn(t);
				}
				if (!fg_continue)
					break;
			}
		}
		finally
		{
			synchronized (stateLock)
			{
				if (thread == Thread.currentThread())
				{
					thread = null;
					fg_active = false;
				}
			}
		}
	}

	/** Parks while passivated; false once shut down. */
	private boolean waitUntilActive()
	{
		synchronized (stateLock)
		{
			while (!fg_active && !fg_shutdown)
			{
				try
				{
					stateLock.wait();
				}
				catch (InterruptedException ie)
				{
					// keep waiting: only activate() or shutdown() ends the park
				}
			}
			return !fg_shutdown;
		}
	}
}
