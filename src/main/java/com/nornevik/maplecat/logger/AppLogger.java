/*
 * Keeps one shared instance in out, created when the class loads. Each console method compares a
 * volatile level, warn by default, with its own threshold; printlnErr, printErr and
 * getPrintStreamErr ignore the level. The file persistor state is guarded by the instance lock.
 * hasChangesForFilePersistor lets a caller skip reopening when the settings match,
 * configureFilePersistor swaps in a new writer only after it has opened, and the persist methods
 * write to System.err until that happens.
 */
package com.nornevik.maplecat.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import com.nornevik.maplecat.file.FileManager;

/**
 * Application logger. The console levels are err &lt; warn &lt; verb &lt; debug; err and warn
 * go to System.err, and the level set by -verbosity_level hides the ones above it. The
 * persist methods write to the file persistor configured by &lt;MotorLogger&gt;, or to
 * System.err until it is configured.
 */
public class AppLogger
{
	private static final int LEVEL_ERR = 0;
	private static final int LEVEL_WARN = 1;
	private static final int LEVEL_VERB = 2;
	private static final int LEVEL_DEBUG = 3;

	public static AppLogger out;

	static
	{
		out = new AppLogger();
	}

	/**
	 * Returned by getPrintStreamWarn when warnings are hidden, so callers can print to it without
	 * checking the level and the output is dropped.
	 */
	private static final PrintStream nullPrintStream = new PrintStream(OutputStream.nullOutputStream());

	/**
	 * volatile, so a change made by changeVerbosity_level is seen by threads that print without
	 * taking a lock.
	 */
	private volatile int verbosity_level = LEVEL_WARN;

	// ファイルパーシスタ
	private PrintWriter persistWriter = null;
	private String persist_filename = null;
	private String persist_filename_prefix = null;
	private String persist_filename_suffix = null;
	private String persist_file_directory = null;
	private boolean persist_add_timestamp = false;

	public void changeVerbosity_level(String level_str)
	{
		// Input is trimmed and lowercased, so " DEBUG " and "3" both select debug; null becomes ""
		// and falls to the unknown case.
		String level = (level_str == null) ? "" : level_str.trim().toLowerCase();
		int new_level;
		if (level.equals("error") || level.equals("err") || level.equals("0"))
			new_level = LEVEL_ERR;
		else if (level.equals("warn") || level.equals("1"))
			new_level = LEVEL_WARN;
		else if (level.equals("verb") || level.equals("2"))
			new_level = LEVEL_VERB;
		else if (level.equals("debug") || level.equals("3"))
			new_level = LEVEL_DEBUG;
		else
		{
			// An unknown value leaves the level as it was, and this warning itself shows only if
			// that level allows warnings.
			printlnWarn("Unknown verbosity_level ignored: " + level_str);
			return;
		}
		verbosity_level = new_level;
	}

	public boolean isDebugMode()
	{
		return verbosity_level >= LEVEL_DEBUG;
	}

	public void printlnErr(String msg)
	{
		System.err.println(msg);
	}

	public void printErr(Throwable t)
	{
		t.printStackTrace(System.err);
	}

	public void printlnWarn(String msg)
	{
		if (verbosity_level >= LEVEL_WARN)
			System.err.println(msg);
	}

	public void printWarn(Throwable t)
	{
		if (verbosity_level >= LEVEL_WARN)
			t.printStackTrace(System.err);
	}

	public void printlnVerb(String msg)
	{
		if (verbosity_level >= LEVEL_VERB)
			System.err.println(msg);
	}

	public void printlnDebug(String msg)
	{
		if (verbosity_level >= LEVEL_DEBUG)
			System.err.println(msg);
	}

	public void printlnDebug()
	{
		if (verbosity_level >= LEVEL_DEBUG)
			System.err.println();
	}

	public void printDebug(Throwable t)
	{
		if (verbosity_level >= LEVEL_DEBUG)
			t.printStackTrace(System.err);
	}

	public PrintStream getPrintStreamWarn()
	{
		return (verbosity_level >= LEVEL_WARN) ? System.err : nullPrintStream;
	}

	public PrintStream getPrintStreamErr()
	{
		return System.err;
	}

	public synchronized boolean hasChangesForFilePersistor(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean add_timestamp)
	{
		// While no writer is open this is always true; Objects.equals makes a null setting equal
		// to a stored null.
		return persistWriter == null
			|| !Objects.equals(filename, persist_filename)
			|| !Objects.equals(filename_prefix, persist_filename_prefix)
			|| !Objects.equals(filename_suffix, persist_filename_suffix)
			|| !Objects.equals(file_directory, persist_file_directory)
			|| add_timestamp != persist_add_timestamp;
	}

	/**
	 * Opens &lt;file_directory&gt;/&lt;filename_prefix&gt;&lt;filename&gt;&lt;filename_suffix&gt; for
	 * appending and closes the previous file. A relative directory is resolved against
	 * APP_HOME. With add_timestamp, each entry starts with the date and time.
	 */
	public synchronized void configureFilePersistor(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean add_timestamp)
	{
		// A null directory becomes the empty path, which is relative and so resolves to APP_HOME
		// itself; e.g. "logs" with APP_HOME /opt/app opens
		// /opt/app/logs/<prefix><filename><suffix>.
		File dir = new File(file_directory == null ? "" : file_directory);
		if (!dir.isAbsolute())
			dir = new File(FileManager.me.getAppHomePathStr(), dir.getPath());
		dir.mkdirs();
		File file = new File(dir, nn(filename_prefix) + nn(filename) + nn(filename_suffix));
		PrintWriter newWriter;
		try
		{
			// The new file is opened before the old writer is closed, so a failed open leaves the
			// previous persistor and its recorded settings in use.
			newWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"), true);
		}
		catch (IOException e)
		{
			printlnErr("Cannot open the persistent log file: " + file.getPath());
			printErr(e);
			return;
		}
		if (persistWriter != null)
			persistWriter.close();
		persistWriter = newWriter;
		// Settings are recorded only after a successful open; these are what
		// hasChangesForFilePersistor compares against.
		persist_filename = filename;
		persist_filename_prefix = filename_prefix;
		persist_filename_suffix = filename_suffix;
		persist_file_directory = file_directory;
		persist_add_timestamp = add_timestamp;
	}

	public synchronized void persistln(String msg)
	{
		if (persistWriter == null)
		{
			System.err.println(msg);
			return;
		}
		persistWriter.println(timestampPrefix() + msg);
	}

	public synchronized void persist(Throwable t)
	{
		if (persistWriter == null)
		{
			t.printStackTrace(System.err);
			return;
		}
		persistWriter.print(timestampPrefix());
		t.printStackTrace(persistWriter);
		persistWriter.flush();
	}

	private String timestampPrefix()
	{
		if (!persist_add_timestamp)
			return "";
		// A new formatter is built on each call; the prefix is the date, the time to milliseconds
		// and one space.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " ";
	}

	private static String nn(String s)
	{
		return (s == null) ? "" : s;
	}
}
