package com.nornevik.maplecat.nsp.rhino.fesiext;

import FESI.Data.ESArrayWrapper;
import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESValue;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result of a query behind the script object "RowSet". Column indexes are 1-based, as in JDBC.
 * A JDBC error sets the last error and raises an EcmaScriptException.
 */
public class ESRowSet extends ESObject
{
	private Statement statement = null;
	private ResultSet resultSet = null;
	private boolean fg_on_row = false;
	private String last_error = null;

	public ESRowSet(ESObject prototype, Evaluator evaluator, Statement statement, ResultSet resultSet)
	{
		super(prototype, evaluator);
		this.statement = statement;
		this.resultSet = resultSet;
	} // ESRowSet(ESObject prototype, Evaluator evaluator, Statement statement, ResultSet resultSet)

	/**
	 * Moves to the next row; false after the last one.
	 */
	public ESValue next()
	throws EcmaScriptException
	{
		try
		{
			fg_on_row = resultSet.next();
			return ESBoolean.makeBoolean(fg_on_row);
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // next()

	/**
	 * True when next() would move to a row.
	 */
	public ESValue hasMoreRows()
	throws EcmaScriptException
	{
		try
		{
			return ESBoolean.makeBoolean(resultSet.isBeforeFirst() || (fg_on_row && !resultSet.isLast()));
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // hasMoreRows()

	public ESValue getLastError()
	throws EcmaScriptException
	{
		return (last_error == null) ? (ESValue) ESNull.theNull : new ESString(last_error);
	} // getLastError()

	/**
	 * The java.sql.ResultSetMetaData of the query.
	 */
	public Object getMetaData()
	throws EcmaScriptException
	{
		try
		{
			return resultSet.getMetaData();
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getMetaData()

	/**
	 * Closes the statement and with it the result set.
	 */
	public ESValue release()
	throws EcmaScriptException
	{
		try
		{
			statement.close();
			fg_on_row = false;
			return ESBoolean.makeBoolean(true);
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // release()

	public ESValue getColumnCount()
	throws EcmaScriptException
	{
		try
		{
			return new ESNumber(resultSet.getMetaData().getColumnCount());
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getColumnCount()

	public ESValue getColumnName(int idx)
	throws EcmaScriptException
	{
		try
		{
			return new ESString(resultSet.getMetaData().getColumnName(idx));
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getColumnName(int idx)

	/**
	 * The column's type as a java.sql.Types number.
	 */
	public ESValue getColumnDatatypeNumber(int idx)
	throws EcmaScriptException
	{
		try
		{
			return new ESNumber(resultSet.getMetaData().getColumnType(idx));
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getColumnDatatypeNumber(int idx)

	public ESValue getColumnDatatypeName(int idx)
	throws EcmaScriptException
	{
		try
		{
			return new ESString(resultSet.getMetaData().getColumnTypeName(idx));
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getColumnDatatypeName(int idx)

	/**
	 * The named column of the current row: strings, numbers and booleans as script values, SQL
	 * NULL as null, Java arrays wrapped, anything else as the Java object.
	 */
	public Object getColumnItem(String column_name)
	throws EcmaScriptException
	{
		try
		{
			Object value = resultSet.getObject(column_name);

			if(value == null)
			{
				return ESNull.theNull;
			}
			else if(value instanceof String)
			{
				return new ESString((String) value);
			}
			else if(value instanceof Number)
			{
				return new ESNumber(((Number) value).doubleValue());
			}
			else if(value instanceof Boolean)
			{
				return ESBoolean.makeBoolean(((Boolean) value).booleanValue());
			}
			else if(value.getClass().isArray())
			{
				return new ESArrayWrapper(value, evaluator);
			}
			return value;
		}
		catch(SQLException sqle)
		{
			throw fail(sqle);
		}
	} // getColumnItem(String column_name)

	private EcmaScriptException fail(SQLException sqle)
	{
		last_error = sqle.getMessage();
		return new EcmaScriptException(last_error);
	} // fail(SQLException sqle)
} // public class ESRowSet extends ESObject
