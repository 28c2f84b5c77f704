package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Data.ESObject;
import FESI.Interpreter.Evaluator;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The query result of nsp.rhino.fesiext.ESRowSet, as the row set type of this package.
 */
public class ESRowSet extends com.nornevik.maplecat.nsp.rhino.fesiext.ESRowSet
{
	public ESRowSet(ESObject prototype, Evaluator evaluator, Statement statement, ResultSet resultSet)
	{
		super(prototype, evaluator, statement, resultSet);
	}
}
