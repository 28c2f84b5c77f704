/*
 * Converts FESI values returned by the database wrappers into values that Rhino scripts can use.
 */
package com.nornevik.maplecat.tsp.graal.fesiext;

import FESI.Data.ESArrayWrapper;
import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESString;
import FESI.Data.ESUndefined;

import org.mozilla.javascript.Undefined;

public class Utils {

	/**
	 * Converts a FESI value into the matching Rhino/Java value.
	 */
	public static Object convertFesiToRhino(Object var_obj) {
		Object ret_obj = null;

		// Strings, numbers and booleans become Java objects, FESI undefined becomes Rhino's
		// Undefined and FESI null becomes Java null. Any other value, including an ESRowSet or a
		// Java null, is returned unchanged.
		if (var_obj instanceof ESString) {
			ret_obj = ((ESString) var_obj).toString();
		} else if (var_obj instanceof ESNumber) {
			ret_obj = ((ESNumber) var_obj).toJavaObject();
		} else if (var_obj instanceof ESBoolean) {
			ret_obj = ((ESBoolean) var_obj).booleanValue();
		} else if (var_obj instanceof ESUndefined) {
			ret_obj = Undefined.instance;
		} else if (var_obj instanceof ESNull) {
			ret_obj = null;
		} else if (var_obj instanceof ESArrayWrapper) {
			ret_obj = ((ESArrayWrapper) var_obj).toJavaObject();
		} else {
			ret_obj = var_obj;
		}
		
		return ret_obj;
	}
}
