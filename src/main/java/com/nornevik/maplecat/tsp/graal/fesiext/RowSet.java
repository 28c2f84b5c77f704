/*
 * Exposes a FESI ESRowSet to Rhino scripts. Each script method forwards to the ESRowSet method of
 * the same name and converts the FESI result through Utils. Database.executeRetrieval creates
 * instances by calling this class's script constructor with the row set.
 */
package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Exceptions.EcmaScriptException;

import org.mozilla.javascript.ScriptableObject;

public class RowSet extends ScriptableObject {

	/**
	 * Null after the no-argument constructor until jsConstructor sets it, and every script method
	 * dereferences it.
	 */
	private ESRowSet esRowSet = null;
	
	public RowSet() {
	}

	public RowSet(ESRowSet esRowSet) {
		this.esRowSet = esRowSet;
	}

	public void jsConstructor(Object rs) {
		// The argument is cast without a check, so constructing a RowSet from a script with
		// anything other than an ESRowSet throws ClassCastException.
		this.esRowSet = (ESRowSet)rs;
	}

	@Override
	public String getClassName() {
		return "RowSet";
	}

	public Object jsFunction_next() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.next());
	}
	
	public Object jsFunction_hasMoreRows() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.hasMoreRows());
	}
	
	public Object jsFunction_getLastError() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getLastError());
	}

	public Object jsFunction_getMetaData() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getMetaData());
	}

	public Object jsFunction_release() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.release());
	}

	public Object jsFunction_getColumnCount() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnCount());
	}

	/**
	 * Rhino converts the script's number argument to an int before this method is called.
	 */
	public Object jsFunction_getColumnName(int col_num) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnName(col_num));
	}
	
	public Object jsFunction_getColumnDatatypeNumber(int col_num) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeNumber(col_num));
	}
	
	public Object jsFunction_getColumnDatatypeName(int col_num) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeName(col_num));
	}
	
	public Object jsFunction_getColumnItem(String prop_name) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnItem(prop_name));
	}
}
