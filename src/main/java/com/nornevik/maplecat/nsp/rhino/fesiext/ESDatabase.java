package com.nornevik.maplecat.nsp.rhino.fesiext;

import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESValue;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC access behind the script object "Database": loads a driver, connects, runs queries (giving
 * an ESRowSet) and updates, and keeps the message of the last error. A failed call returns false
 * and sets the last error.
 */
public class ESDatabase extends ESObject
{
	protected ESObject esRowSetPrototype = null;
	private Connection connection = null;
	private String last_error = null;

	public ESDatabase(ESObject prototype, Evaluator evaluator)
	{
		super(prototype, evaluator);
	} // ESDatabase(ESObject prototype, Evaluator evaluator)

	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype, String driver_name)
	{
		super(prototype, evaluator);
		this.esRowSetPrototype = esRowSetPrototype;

		try
		{
			Class.forName(driver_name);
		}
		catch(Exception e)
		{
			last_error = "Cannot load driver " + driver_name + ": " + e;
		}
	} // ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype, String driver_name)

	/**
	 * Loads the driver from the jar at driver_path. DriverManager accepts only drivers that the
	 * caller's class loader sees, so the driver is registered through a delegating one.
	 */
	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype, String driver_name, String driver_path)
	{
		super(prototype, evaluator);
		this.esRowSetPrototype = esRowSetPrototype;

		try
		{
			URLClassLoader driverLoader = new URLClassLoader(new URL[] {new File(driver_path).toURI().toURL()},
					ESDatabase.class.getClassLoader());
			Driver driver = (Driver) Class.forName(driver_name, true, driverLoader).getDeclaredConstructor().newInstance();
			DriverManager.registerDriver(new DelegatingDriver(driver));
		}
		catch(Exception e)
		{
			last_error = "Cannot load driver " + driver_name + " from " + driver_path + ": " + e;
		}
	} // ESDatabase(..., String driver_name, String driver_path)

	/**
	 * arguments: the url, then optionally the user and the password.
	 */
	public ESValue connect(ESValue [] arguments)
	throws EcmaScriptException
	{
		if(arguments.length == 0)
		{
			throw new EcmaScriptException("connect: missing database url");
		}

		try
		{
			String url = arguments[0].toString();
			Connection newConnection;

			if(arguments.length == 1)
			{
				newConnection = DriverManager.getConnection(url);
			}
			else
			{
				newConnection = DriverManager.getConnection(url, arguments[1].toString(),
						arguments.length > 2 ? arguments[2].toString() : null);
			}
			release();
			connection = newConnection;
			last_error = null;
			return ESBoolean.makeBoolean(true);
		}
		catch(SQLException sqle)
		{
			last_error = sqle.getMessage();
			return ESBoolean.makeBoolean(false);
		}
	} // connect(ESValue [] arguments)

	public ESValue disconnect()
	throws EcmaScriptException
	{
		return release();
	} // disconnect()

	public ESValue getLastError()
	throws EcmaScriptException
	{
		return (last_error == null) ? (ESValue) ESNull.theNull : new ESString(last_error);
	} // getLastError()

	/**
	 * The connection's java.sql.DatabaseMetaData, or false when not connected or on error.
	 */
	public Object getMetaData()
	throws EcmaScriptException
	{
		try
		{
			return checkConnection().getMetaData();
		}
		catch(SQLException sqle)
		{
			last_error = sqle.getMessage();
			return ESBoolean.makeBoolean(false);
		}
	} // getMetaData()

	/**
	 * Closes the connection, and with it its statements and row sets.
	 */
	public ESValue release()
	throws EcmaScriptException
	{
		try
		{
			if(connection != null)
			{
				connection.close();
			}
			connection = null;
			return ESBoolean.makeBoolean(true);
		}
		catch(SQLException sqle)
		{
			last_error = sqle.getMessage();
			return ESBoolean.makeBoolean(false);
		}
	} // release()

	/**
	 * arguments: the SQL query. Returns an ESRowSet, or false on error.
	 */
	public Object executeRetrieval(ESValue [] arguments)
	throws EcmaScriptException
	{
		if(arguments.length == 0)
		{
			throw new EcmaScriptException("executeRetrieval: missing SQL statement");
		}

		try
		{
			Statement statement = checkConnection().createStatement();
			ResultSet resultSet;
			try
			{
				resultSet = statement.executeQuery(arguments[0].toString());
			}
			catch(SQLException queryError)
			{
				try
				{
					statement.close();
				}
				catch(SQLException closeError)
				{
					queryError.addSuppressed(closeError);
				}
				throw queryError;
			}

			return createRowSet(statement, resultSet);
		}
		catch(SQLException sqle)
		{
			last_error = sqle.getMessage();
			return ESBoolean.makeBoolean(false);
		}
	} // executeRetrieval(ESValue [] arguments)

	/**
	 * arguments: the SQL command. Returns the update count, or false on error.
	 */
	public ESValue executeCommand(ESValue [] arguments)
	throws EcmaScriptException
	{
		if(arguments.length == 0)
		{
			throw new EcmaScriptException("executeCommand: missing SQL statement");
		}

		try(Statement statement = checkConnection().createStatement())
		{
			return new ESNumber(statement.executeUpdate(arguments[0].toString()));
		}
		catch(SQLException sqle)
		{
			last_error = sqle.getMessage();
			return ESBoolean.makeBoolean(false);
		}
	} // executeCommand(ESValue [] arguments)

	/**
	 * The row set type of this package; the graal copy overrides it with its own.
	 */
	protected ESRowSet createRowSet(Statement statement, ResultSet resultSet)
	{
		return new ESRowSet(esRowSetPrototype, evaluator, statement, resultSet);
	} // createRowSet(Statement statement, ResultSet resultSet)

	private Connection checkConnection()
	throws SQLException
	{
		if(connection == null)
		{
			throw new SQLException("Not connected");
		}
		return connection;
	} // checkConnection()

	/**
	 * Hands every call on to a driver loaded by a foreign class loader.
	 */
	private static class DelegatingDriver implements Driver
	{
		private Driver driver = null;

		DelegatingDriver(Driver driver)
		{
			this.driver = driver;
		}

		public Connection connect(String url, Properties info) throws SQLException
		{
			return driver.connect(url, info);
		}

		public boolean acceptsURL(String url) throws SQLException
		{
			return driver.acceptsURL(url);
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
		{
			return driver.getPropertyInfo(url, info);
		}

		public int getMajorVersion()
		{
			return driver.getMajorVersion();
		}

		public int getMinorVersion()
		{
			return driver.getMinorVersion();
		}

		public boolean jdbcCompliant()
		{
			return driver.jdbcCompliant();
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException
		{
			return driver.getParentLogger();
		}
	} // private static class DelegatingDriver implements Driver
} // public class ESDatabase extends ESObject
