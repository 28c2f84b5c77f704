/*
 * configure parses the schedule into one array of allowed values per field, and the worker is
 * registered with the motor time manager only between start and stop. On each per-minute event,
 * processTimedEvent checks the current time against the schedule under the lock, copies the page
 * path, then runs the page on a new thread outside the lock, so a slow page holds up neither the
 * timer nor a later configure. The page is reached through the context's request dispatcher with
 * two proxies sharing one ClientlessExchange, so attributes, charset, status and output set
 * through either one are seen by both.
 */
package com.nornevik.maplecat.ncron;

import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.time.MotorTimeManager;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.AWebletOutputStream;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.WebletOutputWriter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigRtException;
import jp.nihonsoft.util.time.ITimedEventListener;
import jp.nihonsoft.util.time.TimedEvent;

/**
 * Runs the NSP page at nsp_context_uri_path of its weppli when the local time matches the
 * schedule. While started it gets the motor's per-minute timed events. Each of minute (0-59), hour
 * (0-23), day_of_month (1-31), month (1-12) and day_of_week (0-6, 0 = Sunday) is empty for any
 * value, or a number or a comma list of numbers. The page runs on its own thread with a request
 * that has no client (GET, no parameters, headers or session); its output is discarded.
 */
public class NCronWorker
	implements ITimedEventListener
{
	/**
	 * This order must match the rows of schedule and the order of time_values in isScheduledAt.
	 */
	private static final String[] field_names = {"minute", "hour", "day_of_month", "month", "day_of_week"};

	private WeppliContextCore	weppliContextCore = null;
	private MotorTimeManager	motorTimeManager = null;

	private String		idt_name = null;
	private String		nsp_context_uri_path = null;
	/** Allowed values per field of field_names; null allows any value. */
	private int[][]		schedule = new int[field_names.length][];
	private boolean		fg_started = false;

	public NCronWorker()
	{
	}

	public void init(AttrContext p_initAttrContext)
	{
		weppliContextCore = (WeppliContextCore) p_initAttrContext.getAttr("weppliContextCore");
		// init must run before start, which uses motorTimeManager.
		motorTimeManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj")).getMotorTimeManager();
	}

	public synchronized void configure(StrAttrContext attrContext)
	{
		idt_name = attrContext.getAttr("idt_name");
		nsp_context_uri_path = attrContext.getAttr("nsp_context_uri_path");

		for (int i = 0; i < field_names.length; i++)
		{
			String field_str = attrContext.getAttr(field_names[i]);
			// Each field is reset first, so a field absent from a new configuration goes back to
			// allowing any value.
			schedule[i] = null;
			if (field_str != null && field_str.trim().length() > 0)
			{
				// e.g. "0, 30" gives {0, 30} once each part is trimmed; values are not
				// range-checked, so a number outside its field's range never matches.
				String[] value_arr = field_str.split(",");
				schedule[i] = new int[value_arr.length];
				try
				{
					for (int j = 0; j < value_arr.length; j++)
					{
						schedule[i][j] = Integer.parseInt(value_arr[j].trim());
					}
				}
				catch (NumberFormatException nfe)
				{
					// A non-numeric or empty part, as in "1,,2", makes configure fail with the
					// field's name and text.
					throw new ConfigRtException("NCron " + idt_name + ": bad " + field_names[i] + " \"" + field_str + "\"", nfe);
				}
			}
		}
	}

	public synchronized void start()
	{
		// start and stop are idempotent: repeated calls never add the listener twice or remove it
		// when it is absent.
		if (fg_started == false)
		{
			motorTimeManager.addPerMinuteTimedEventListener(this);
			fg_started = true;
		}
	}

	public synchronized void stop()
	{
		if (fg_started == true)
		{
			motorTimeManager.removePerMinuteTimedEventListener(this);
			fg_started = false;
		}
	}

	public void processTimedEvent(TimedEvent timedEvent)
	{
		final String uri_path;
		synchronized (this)
		{
			// An unset or empty page path makes every event return here without stopping the
			// events.
			if (nsp_context_uri_path == null || nsp_context_uri_path.length() == 0
				|| isScheduledAt(motorTimeManager.getCurrTimeMs()) == false)
			{
				return;
			}
			uri_path = nsp_context_uri_path;
		}
		// Each matching minute starts a new thread named from idt_name; a run longer than a minute
		// overlaps the next one.
		new Thread(() -> runPage(uri_path), "NCron-" + idt_name).start();
	}

	/**
	 * True when every field of the schedule allows the local time time_ms.
	 */
	synchronized boolean isScheduledAt(long time_ms)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time_ms);
		// Calendar months count from 0 and DAY_OF_WEEK from SUNDAY = 1, so both are shifted; e.g.
		// a Sunday in March gives month 3 and day_of_week 0.
		int[] time_values = {
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY};

		for (int i = 0; i < field_names.length; i++)
		{
			// A null field is skipped; e.g. minute {0, 30} with every other field null matches at
			// :00 and :30 of each hour.
			if (schedule[i] != null && contains(schedule[i], time_values[i]) == false)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean contains(int[] value_arr, int value)
	{
		for (int i = 0; i < value_arr.length; i++)
		{
			if (value_arr[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	private void runPage(String uri_path)
	{
		try
		{
			// The dispatcher is looked up on each run, not once at configure time.
			IRequestDispatcher requestDispatcher = weppliContextCore.getRequestDispatcher(uri_path);
			if (requestDispatcher == null)
			{
				AppLogger.out.printlnWarn("NCron " + idt_name + ": no page at " + uri_path);
				return;
			}
			// substring(1) drops the first character of uri_path before the context path is
			// prefixed; e.g. "/app/" and "/jobs/a.nsp" give "/app/jobs/a.nsp".
			ClientlessExchange exchange = new ClientlessExchange(weppliContextCore.getWeb_context_path() + uri_path.substring(1));
			requestDispatcher.include(
				(IHttpWebletRequest) Proxy.newProxyInstance(NCronWorker.class.getClassLoader(), new Class[] {IHttpWebletRequest.class}, exchange),
				(IHttpWebletResponse) Proxy.newProxyInstance(NCronWorker.class.getClassLoader(), new Class[] {IHttpWebletResponse.class}, exchange));
			// Both proxies share the exchange, so the status reported here is whatever the page
			// set through the response.
			AppLogger.out.printlnDebug("NCron " + idt_name + " ran " + uri_path + ": status " + exchange.status_code
				+ ", " + exchange.bodyBytes.size() + " bytes of output");
		}
		catch (RuntimeException re)
		{
			// This thread has no caller to report to, so a runtime failure is logged at error
			// level, which no verbosity setting hides.
			AppLogger.out.printlnErr("NCron " + idt_name + " failed to run " + uri_path);
			AppLogger.out.printErr(re);
		}
	}

	/**
	 * The request and response of a page run without a client. Besides the members handled by
	 * name, arrays are empty, numbers -1 (absent), booleans false and objects null.
	 */
	private static class ClientlessExchange
		implements InvocationHandler
	{
		private final String request_uri_path;
		private final Map<String, Object> attrs = new HashMap<String, Object>();
		private String charset = "UTF-8";
		private int status_code = 200;
		/**
		 * The page output is kept only so its size can be counted in the debug line.
		 */
		private final ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
		private final AWebletOutputStream bodyOutputStream = new AWebletOutputStream() {
			public void write(int b)
			{
				bodyBytes.write(b);
			}
		};
		/**
		 * Created on the first getBodyWriter call with the charset current at that moment; a later
		 * setCharset does not change it.
		 */
		private WebletOutputWriter bodyWriter = null;

		ClientlessExchange(String request_uri_path)
		{
			this.request_uri_path = request_uri_path;
		}

		/**
		 * synchronized so the shared state stays consistent if the page calls in from more than
		 * one thread.
		 */
		public synchronized Object invoke(Object proxy, Method method, Object[] args)
		{
			switch (method.getName())
			{
				case "getReqMethod":
					return "GET";
				case "getRequestUriPath":
				case "getRequestUrlPath":
					return request_uri_path;
				case "getAttr":
					return attrs.get(args[0]);
				case "setAttr":
					attrs.put((String) args[0], args[1]);
					return null;
				case "removeAttr":
					attrs.remove(args[0]);
					return null;
				case "getAttrNames":
					return attrs.keySet().toArray(new String[0]);
				case "getCharset":
					return charset;
				case "setCharset":
					charset = (String) args[0];
					return null;
				case "getStatusCode":
					return status_code;
				case "setStatusCode":
				case "sendError":
					// sendError is handled like setStatusCode: only its first argument, the code,
					// is kept, and it must be an Integer.
					status_code = (Integer) args[0];
					return null;
				case "getBodyOutputStream":
					return bodyOutputStream;
				case "getBodyWriter":
					if (bodyWriter == null)
					{
						bodyWriter = new WebletOutputWriter(bodyOutputStream, charset);
					}
					return bodyWriter;
				// hashCode, equals and toString also reach this handler through the proxy, so they
				// are answered here by identity.
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "toString":
					return "NCron request for " + request_uri_path;
			}
			// Any other method gets a default by return type; e.g. a String[] method gets an empty
			// array, an int one -1, and a void one null.
			Class<?> return_type = method.getReturnType();
			if (return_type.isArray())
			{
				return Array.newInstance(return_type.getComponentType(), 0);
			}
			if (return_type == boolean.class)
			{
				return Boolean.FALSE;
			}
			if (return_type == int.class)
			{
				return -1;
			}
			if (return_type == long.class)
			{
				return -1L;
			}
			return null;
		}
	}
}
