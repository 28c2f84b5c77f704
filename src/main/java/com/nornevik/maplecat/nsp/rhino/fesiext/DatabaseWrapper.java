package com.nornevik.maplecat.nsp.rhino.fesiext;

import FESI.Interpreter.Evaluator;

/**
 * Holds no state, and connect always returns null whatever arguments it gets.
 */
public class DatabaseWrapper
{
	public DatabaseWrapper(String driver_name)
	{
		this(driver_name, null);
	} // DatabaseWrapper(String driver_name)
	
	public DatabaseWrapper(String driver_name, String driver_path)
	{
		Evaluator evaluator = new Evaluator();
	} // DatabaseWrapper(String driver_name, String driver_path)
	
	public String connect(String db_connection, String username, String password)
	{
		return null;
	} // connect(String db_connection, String username, String password)
	
	public static void main(String[] args) 
	{
	}

} // public class DatabaseWrapper
