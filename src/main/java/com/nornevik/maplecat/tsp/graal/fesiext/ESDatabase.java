/*
 * Every constructor passes its arguments unchanged to the superclass, so driver loading and its
 * error message stay there. Only the row set factory differs.
 */
package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Data.ESObject;
import FESI.Interpreter.Evaluator;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The JDBC access of nsp.rhino.fesiext.ESDatabase, giving this package's ESRowSet, which this
 * package's Database tests for.
 */
public class ESDatabase extends com.nornevik.maplecat.nsp.rhino.fesiext.ESDatabase
{
	public ESDatabase(ESObject prototype, Evaluator evaluator)
	{
		super(prototype, evaluator);
	}

	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype, String driver_name)
	{
		super(prototype, evaluator, esRowSetPrototype, driver_name);
	}

	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype, String driver_name, String driver_path)
	{
		super(prototype, evaluator, esRowSetPrototype, driver_name, driver_path);
	}

	/**
	 * The superclass's executeRetrieval calls this after a successful query. The new row set owns
	 * the statement, and its release closes the statement and the result set.
	 */
	@Override
	protected ESRowSet createRowSet(Statement statement, ResultSet resultSet)
	{
		return new ESRowSet(esRowSetPrototype, evaluator, statement, resultSet);
	}
}
