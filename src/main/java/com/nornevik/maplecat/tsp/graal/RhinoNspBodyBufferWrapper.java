package com.nornevik.maplecat.tsp.graal;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

/**
 * An ANspBodyBuffer that forwards every call to the wrapped buffer. It also carries a writing
 * wrapper for script code.
 */
public class RhinoNspBodyBufferWrapper extends ANspBodyBuffer
{
	public static String CRLF = "\r\n";
	
	ANspBodyBuffer nspBodyBuffer = null;
	RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer = null;
	
	
	public RhinoNspBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	{
		// The writing wrapper is built over the same buffer, so writes through either object land
		// in one place and share flush and reset.
		this(new RhinoNspWritingBodyBufferWrapper(nspBodyBuffer), nspBodyBuffer);
	} // public RhinoNspBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	
	
	/**
	 * Nothing here checks that the given writing wrapper wraps nspBodyBuffer. Each object writes
	 * to whatever buffer it was given.
	 */
	public RhinoNspBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, ANspBodyBuffer nspBodyBuffer)
	{
		this.nspBodyBuffer = nspBodyBuffer;
		this.rhinoNspWritingBodyBuffer = rhinoNspWritingBodyBuffer;
	} // public RhinoNspBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, ANspBodyBuffer nspBodyBuffer)
	
	
	public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()
	{
		return rhinoNspWritingBodyBuffer;
	} // public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()
	
	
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
	
	
	public void print(char[] param_char_arr)
	{
		nspBodyBuffer.print(param_char_arr);
	} // public void print(char[] param_char_arr)
	
	
	public void print(boolean param_bool)
	{
		nspBodyBuffer.print(param_bool);
	} // public void print(boolean param_bool)
	
	
	/**
	 * Passes the object straight on. Unlike RhinoNspWritingBodyBufferWrapper.print(Object), a
	 * Double gets no number conversion here.
	 */
	public void print(Object param_obj)
	{
		nspBodyBuffer.print(param_obj);
	} // public void print(Object param_obj)
	
	
	public void println()
	{
		nspBodyBuffer.println();
	} // public void println()
	
	
	public void println(Object param_obj)
	{
		nspBodyBuffer.println(param_obj);
	} // public void println(Object param_obj)
	
	
	public void println(boolean param_bool)
	{
		nspBodyBuffer.println(param_bool);
	} // public void println(boolean param_bool)
	
	
	public void println(char[] param_char_arr)
	{
		nspBodyBuffer.println(param_char_arr);
	} // public void println(char[] param_char_arr)
	
	
	public void print(String param_str)
	{
		nspBodyBuffer.print(param_str);
	} // public void print(String param_str)
	
	
	public void println(String param_str)
	{
		nspBodyBuffer.println(param_str);
	} // public void println(String param_str)
	
	
} // public class RhinoNspBodyBufferWrapper extends ANspBodyBuffer
