package com.nornevik.maplecat.nsp.rhino.fesiext;

import FESI.Data.ESArrayWrapper;
import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESString;
import FESI.Data.ESUndefined;

import org.mozilla.javascript.Undefined;

public class Utils 
{
    /**
     * Maps FESI values to Java values for Rhino. Strings become String, numbers and array wrappers
     * go through toJavaObject, and booleans are boxed. FESI undefined becomes Undefined.instance
     * and FESI null becomes null. Anything else, including a null input, is returned as is.
     */
    public static Object convertFesiToRhino(Object var_obj)
    {
    	Object ret_obj = null;

    	if(var_obj instanceof ESString)
    	{
    		ret_obj = ((ESString) var_obj).toString();
    	} // if(var_obj instanceof ESString)
    	else if(var_obj instanceof ESNumber)
    	{
    		ret_obj = ((ESNumber) var_obj).toJavaObject();
    	} // else if(var_obj instanceof ESNumber)
    	else if(var_obj instanceof ESBoolean)
    	{
    		ret_obj = ((ESBoolean) var_obj).booleanValue();
    	} // else if(var_obj instanceof ESBoolean)
    	else if(var_obj instanceof ESUndefined)
    	{
    		ret_obj = Undefined.instance;
    	} // else if(var_obj instanceof ESUndefined)
    	else if(var_obj instanceof ESNull)
    	{
    		ret_obj = null;
    	} // else if(var_obj instanceof ESNull)
    	else if(var_obj instanceof ESArrayWrapper)
    	{
    		ret_obj = ((ESArrayWrapper) var_obj).toJavaObject();
    	} // else if(var_obj instanceof ESArrayWrapper)
    	else
    	{
    		ret_obj = var_obj;
    	} // else

    	return ret_obj;
    } // convertFesiToRhino(Object var_obj)
} // public class Utils
