/*
 * Converts between Weppli body buffers and their Rhino wrapper objects in both directions, and
 * formats a Double as a script-style number string. wrapNspBodyBuffer picks a wrapper by runtime
 * type, and retrieveNspBodyBuffer reverses it by unwrapping or by passing a bare buffer through;
 * any other object yields null.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.weppli.nsp.ANspBodyBuffer;
import com.nornevik.weppli.nsp.ntag.TagBodyBuffer;

public class RhinoUtils
{
	static public RhinoUtils instance = new RhinoUtils();
	
	// Tag.BodyBuffer
	static public RhinoTagBodyBufferWrapper createRhinoTagBodyBufferWrapper(TagBodyBuffer tagBodyBuffer)
	{
		return new RhinoTagBodyBufferWrapper(tagBodyBuffer);
	}

	// ANspBodyBuffer
	static public RhinoNspWritingBodyBufferWrapper createRhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	{
		return new RhinoNspWritingBodyBufferWrapper(nspBodyBuffer);
	}
	
	static public Object wrapNspBodyBuffer(final Object target_obj)
	{
		if(target_obj==null) return null;
		
		// The TagBodyBuffer test runs first, so an object matching both types gets the tag
		// wrapper.
		if(target_obj instanceof TagBodyBuffer)
		{
			return RhinoUtils.createRhinoTagBodyBufferWrapper((TagBodyBuffer)target_obj);
		}
		else if(target_obj instanceof ANspBodyBuffer)
		{
			return RhinoUtils.createRhinoNspWritingBodyBufferWrapper((ANspBodyBuffer)target_obj);
		}
		
		return null;
	}
	
	static public ANspBodyBuffer retrieveNspBodyBuffer(final Object wrapped_obj)
	{
		if(wrapped_obj==null) return null;
		
		if(wrapped_obj instanceof ANspBodyBuffer)
		{
			return (ANspBodyBuffer)wrapped_obj;
		}
		else if(wrapped_obj instanceof RhinoNspWritingBodyBufferWrapper)
		{
			return ((RhinoNspWritingBodyBufferWrapper)wrapped_obj).unWrap();
		}
		else if(wrapped_obj instanceof RhinoTagBodyBufferWrapper)
		{
			return ((RhinoTagBodyBufferWrapper)wrapped_obj).unWrap();
		}
		
		return null;
	}
	
	static public String doubleToESNumberString(Double double_val_obj)
	{
		// A null argument throws NullPointerException here.
		double double_val = double_val_obj.doubleValue();
		long long_val = double_val_obj.longValue();
		
		// Whole values print without a fraction: 3.0 gives long 3, equal, so "3" rather than
		// "3.0"; 2.5 gives long 2, unequal, so "2.5".
		if(double_val==long_val)
		{
			return(new StringBuilder().append(long_val).toString());
		}
		else
		{
			return(new StringBuilder().append(double_val).toString());
		}
	}
	
}
