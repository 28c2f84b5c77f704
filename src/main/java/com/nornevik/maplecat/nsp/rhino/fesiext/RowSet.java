/*
 * Wraps a FESI ESRowSet as the Rhino script class RowSet. Database.jsFunction_executeRetrieval
 * creates instances by calling this class's constructor with the ESRowSet as the single argument.
 * Each jsFunction_ method forwards to the ESRowSet method of the same name and converts the result
 * with Utils.convertFesiToRhino. An instance built without that argument keeps esRowSet null, and
 * every method call on it then throws NullPointerException.
 */
package com.nornevik.maplecat.nsp.rhino.fesiext;

import FESI.Exceptions.EcmaScriptException;

import org.mozilla.javascript.ScriptableObject;

public class RowSet extends ScriptableObject
{
	/**
	 * Shared by all methods of this instance; it is set only by a constructor.
	 */
	private ESRowSet esRowSet = null;
	
	public RowSet()
	{
	}
	
	public RowSet(ESRowSet esRowSet)
	{
		this.esRowSet = esRowSet;
	} // RowSet(ESRowSet esRowSet)
	
	public void jsConstructor(Object esRowSet)
	{
		// The argument must be an ESRowSet or the cast throws ClassCastException. A script call
		// with no argument passes Undefined, which fails the cast as well.
		this.esRowSet = (ESRowSet) esRowSet;
	} // jsConstructor(Object esRowSet)
	
	public String getClassName()
	{
		return "RowSet";
	} // getClassName()

	public Object jsFunction_next()
	throws EcmaScriptException
	{
		return Utils.convertFesiToRhino(esRowSet.next());
	} // jsFunction_next()
	
	public Object jsFunction_hasMoreRows()
	throws EcmaScriptException
	{
		return Utils.convertFesiToRhino(esRowSet.hasMoreRows());
	} // jsFunction_hasMoreRows()
	
	public Object jsFunction_getLastError()
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getLastError());
    } // jsFunction_getLastError()
	
	public Object jsFunction_getMetaData()
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getMetaData());
    } // jsFunction_getMetaData()
	
	public Object jsFunction_release()
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.release());
    } // jsFunction_release()
	
	public Object jsFunction_getColumnCount()
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getColumnCount());
    } // jsFunction_getColumnCount()
	
	/**
	 * idx reaches the ESRowSet unchanged after Rhino converts the script number to int.
	 */
	public Object jsFunction_getColumnName(int idx)
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getColumnName(idx));
    } // jsFunction_getColumnName(int idx)
	
	public Object jsFunction_getColumnDatatypeNumber(int idx)
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeNumber(idx));
    } // jsFunction_getColumnDatatypeNumber(int idx)
	
	public Object jsFunction_getColumnDatatypeName(int idx)
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeName(idx));
    } // jsFunction_getColumnDatatypeName(int idx)
	
	/**
	 * Selects the column by name rather than by position.
	 */
	public Object jsFunction_getColumnItem(String propertyName)
	throws EcmaScriptException
	{
    	return Utils.convertFesiToRhino(esRowSet.getColumnItem(propertyName));
    } // jsFunction_getColumnItem(String propertyName)
} // public class RowSet
