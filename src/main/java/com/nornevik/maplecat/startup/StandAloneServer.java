/*
 * Starts the server from the command line: main turns each "-name=value" argument after the first
 * into an attribute of one AttrContext. For the "start" command it then builds a MotorCore from
 * that context, with a new instance of this class as its shutdown handler. Shutdown later comes
 * back through handleShutdown, which reads an exit status from the event's attributes and ends the
 * JVM with it. Startup success or failure is reported as a marker line on the error log.
 */
package com.nornevik.maplecat.startup;

import com.nornevik.maplecat.core.IShutdownHandler;
import com.nornevik.maplecat.core.MotorCore;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.security.ServerSecurityException;

import jp.nihonsoft.util.AttrContext;

/**
 * 単独サーバとして使う場合起動する
 */
public class StandAloneServer
implements IShutdownHandler
{
	public void handleArgs(String[] args)
	{
	}
	
	public void start()
	{
	}
	
	public void run()
	{
	}
	
	public static void main(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			AppLogger.out.printlnDebug("Arg" + i + ": " + args[i]);
		}
		
		AttrContext initAttrContext = new AttrContext();
		String config_qs = "";
		boolean has_config = false;	// コマンドライン引数を設定したかどうか
		// With no arguments nothing is parsed, has_config stays false, and main returns without
		// starting a server.
		if (args.length != 0)
		{
			has_config = true;
			
			// コマンドの種類を設定
			initAttrContext.setAttr("command_str", args[0]);
			
			// コマンドライン引数を以降のパラメータからanalyze
			String attribute_name = null;
			String attribute_value = null;
			for (int i = 1; i < args.length; i++)
			{
				if (args[i].startsWith("-"))
				{
					// Only arguments that start with "-" and contain "=" count, and the name runs
					// from after the dash to the first "=". So "-app_home=/srv/a=b" sets app_home
					// to "/srv/a=b", and any other argument is skipped.
					int split_index = args[i].indexOf('=');
					if (split_index != -1)
					{
						attribute_name = args[i].substring(1, split_index);
						attribute_value = args[i].substring(split_index + 1);
						initAttrContext.setAttr(attribute_name, attribute_value);
					}
				}
			}
		}	
		
		// Only "start" starts a server; stop and reload are sent by LocalAdminClient.
		if (has_config && !args[0].equals("start"))
		{
			AppLogger.out.printlnErr("Unknown command: " + args[0] + " (start -app_home=DIR; LocalAdminClient stop|reload [port])");
			System.exit(-1);
		}
		if (has_config)
		{	
			try
			{
				MotorCore motorCore = new MotorCore(initAttrContext, new StandAloneServer());
				
				AppLogger.out.printlnErr("STARTUP_OK");
			}
			catch (Exception e)
			{
				AppLogger.out.printlnErr("STARTUP_FAILED");
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	public void handleShutdown(AttrContext eventContext)
	throws ServerSecurityException
	{
		synchronized (this)
		{
			String exit_status = "0";
			if (eventContext != null)
			{
				exit_status = (String)eventContext.getAttr("exit_status");
			}
			int exit_status_int = 0;
			try
			{
				// A missing attribute leaves exit_status null, which parseInt rejects like any
				// non-numeric text, so both cases throw ServerSecurityException instead of
				// exiting.
				exit_status_int = Integer.parseInt(exit_status);
			}
			catch (NumberFormatException nfe)
			{
				throw new ServerSecurityException("Bad exit status: " + exit_status);
			}
			
			AppLogger.out.printlnErr("SERVER_STOPPED");
			
			AppLogger.out.printlnErr("exit_status_int: "  + exit_status_int);
			System.exit(exit_status_int);
		}
	}
}
