/*
 * Converts body buffers to and from the Rhino wrapper objects used by script code, and formats
 * doubles the way a script engine prints numbers. The shared static instance is the usual entry
 * point.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.weppli.nsp.ANspBodyBuffer;
import com.nornevik.weppli.nsp.ntag.TagBodyBuffer;

public class RhinoUtils
{
	public static RhinoUtils instance = new RhinoUtils();
	
	public RhinoTagBodyBufferWrapper createRhinoTagBodyBufferWrapper(TagBodyBuffer p_tagBodyBuffer)
	{
		return new RhinoTagBodyBufferWrapper(p_tagBodyBuffer);		
	}

	public RhinoNspWritingBodyBufferWrapper createRhinoNspWritingBodyBufferWrapper(ANspBodyBuffer p_nspBodyBuffer)
	{
		return new RhinoNspWritingBodyBufferWrapper(p_nspBodyBuffer);		
	}

	public Object wrapNspBodyBuffer(Object target_obj)
	{
		if (target_obj == null) {return null;}
		// TagBodyBuffer is tested before ANspBodyBuffer, so an object matching both gets the tag
		// wrapper. Any other type yields null, as does null input.
		if (target_obj instanceof TagBodyBuffer)
		{
			return this.createRhinoTagBodyBufferWrapper((TagBodyBuffer)target_obj);
		}
		if (target_obj instanceof ANspBodyBuffer)
		{
			return this.createRhinoNspWritingBodyBufferWrapper((ANspBodyBuffer)target_obj);
		}
		return null;
	}
	
	public ANspBodyBuffer retrieveNspBodyBuffer(Object wrapped_obj)
	{
		if (wrapped_obj == null) {return null;}
		// A raw buffer is returned as is. Either wrapper type is unwrapped, and anything else
		// gives null.
		if (wrapped_obj instanceof ANspBodyBuffer)
		{
			return (ANspBodyBuffer)wrapped_obj;
		}
		if (wrapped_obj instanceof RhinoNspWritingBodyBufferWrapper)
		{
			return ((RhinoNspWritingBodyBufferWrapper)wrapped_obj).unWrap();
		}
		if (wrapped_obj instanceof RhinoTagBodyBufferWrapper)
		{
			return ((RhinoTagBodyBufferWrapper)wrapped_obj).unWrap();
		}
		return null;
	}

	public String doubleToESNumberString(Double double_val_obj)
	{
		double double_val = double_val_obj.doubleValue();
		long long_val = double_val_obj.longValue();
		// Whole values lose the fraction, so 3.0 gives "3" and 2.5 gives "2.5". NaN differs from
		// its long value 0, so it prints as "NaN". A null argument throws NullPointerException.
		if (double_val == long_val) return new StringBuilder().append(long_val).toString();
		else return new StringBuilder().append(double_val).toString();
	}
}
