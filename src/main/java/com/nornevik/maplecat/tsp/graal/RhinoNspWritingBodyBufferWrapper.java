package com.nornevik.maplecat.tsp.graal;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

/**
 * A plain delegate, not an ANspBodyBuffer subtype. unWrap hands back the buffer for code that
 * needs the real type.
 */
public class RhinoNspWritingBodyBufferWrapper
{
	public static String CRLF = "\r\n";
	
	ANspBodyBuffer nspBodyBuffer = null;
	
	
	public RhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	{
		this.nspBodyBuffer = nspBodyBuffer;
	} // public RhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	
	
	public ANspBodyBuffer unWrap()
	{
		return nspBodyBuffer;
	} // public ANspBodyBuffer unWrap()
	
	
	public void write(int param_char)
	{
		nspBodyBuffer.write(param_char);
	} // public void write(int param_char)
	
	
	public void write(String param_str)
	{
		nspBodyBuffer.write(param_str);
	} // public void write(String param_str)
	
	
	public void write(String param_str, int off, int len)
	{	
		nspBodyBuffer.write(param_str, off, len);
	} // public void write(String param_str, int off, int len)
	
	
	public void write(char[] char_arr)
	{
		nspBodyBuffer.write(char_arr);
	} // public void write(char[] char_arr)
	
	
	public void write(char[] char_arr, int off, int len)
	{
		nspBodyBuffer.write(char_arr, off, len);
	} // public void write(char[] char_arr, int off, int len)
	
	
	public void flush()
	{
		nspBodyBuffer.flush();
	} // public void flush()
	
	
	public void close()
	{
		nspBodyBuffer.close();
	} // public void close()
	
	
	public void resetBuffer()
	{
		nspBodyBuffer.resetBuffer();
	} // public void resetBuffer()
	
	
	public void resetBufferWithNoException()
	{
		nspBodyBuffer.resetBufferWithNoException();
	} // public void resetBufferWithNoException()
	
	
	public int getBufferSize()
	{
		return nspBodyBuffer.getBufferSize();
	} // public int getBufferSize()
	
	
	public int getBufferSizeRemaining()
	{
		return nspBodyBuffer.getBufferSizeRemaining();
	} // public int getBufferSizeRemaining()
	
	
	public boolean isAutoFlush()
	{
		return nspBodyBuffer.isAutoFlush();
	} // public boolean isAutoFlush()
	
	
	public void print(boolean param_bool)
	{
		nspBodyBuffer.print(param_bool);
	} // public void print(boolean param_bool)
	
	
	public void print(Object param_obj)
	{
		// Script numbers can arrive as Double, and String.valueOf would print 3 as "3.0". For that
		// reason Doubles take the RhinoUtils conversion instead.
		if(param_obj instanceof Double)
		{
			nspBodyBuffer.print(RhinoUtils.instance.doubleToESNumberString((Double)param_obj));
		}
		else
		{
			// A null argument prints the text "null". Strings also arrive here, because there is
			// no print(String) overload.
			nspBodyBuffer.print(String.valueOf(param_obj));
		} // if(param_obj instanceof Double)
		
	} // public void print(Object param_obj)
	
	
	public void println()
	{
		nspBodyBuffer.println();
	} // public void println()
	
	
	public void println(Object param_obj)
	{
		// Goes straight through, without the Double conversion that print(Object) applies.
		nspBodyBuffer.println(param_obj);
	} // public void println(Object param_obj)
	
	
	public void println(boolean param_bool)
	{
		nspBodyBuffer.println(param_bool);
	} // public void println(boolean param_bool)
	
	
	
} // public class RhinoNspWritingBodyBufferWrapper
