package com.nornevik.maplecat.tsp.graal;

import com.nornevik.weppli.nsp.ANspBodyBuffer;
import com.nornevik.weppli.nsp.ntag.TagBodyBuffer;

import java.io.Reader;
import java.io.Writer;

/**
 * A delegate over a TagBodyBuffer for script code. It adds the surrounding-buffer and read-back
 * calls that the writing wrapper lacks.
 */
public class RhinoTagBodyBufferWrapper
{
	
	public static String CRLF = "\r\n";
	
	TagBodyBuffer tagBodyBuffer = null;
	RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer = null;
	
	
	public RhinoTagBodyBufferWrapper(TagBodyBuffer tagBodyBuffer)
	{
		// TagBodyBuffer is passed where an ANspBodyBuffer is expected, so the writing wrapper and
		// this object share one buffer.
		this(new RhinoNspWritingBodyBufferWrapper(tagBodyBuffer), tagBodyBuffer);
	} // public RhinoTagBodyBufferWrapper(TagBodyBuffer tagBodyBuffer)
	
	
	public RhinoTagBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, TagBodyBuffer tagBodyBuffer)
	{
		this.tagBodyBuffer = tagBodyBuffer;
		this.rhinoNspWritingBodyBuffer = rhinoNspWritingBodyBuffer;
	} // public RhinoTagBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, TagBodyBuffer tagBodyBuffer)
	
	
	public ANspBodyBuffer unWrap()
	{
		return tagBodyBuffer;
	} // public ANspBodyBuffer unWrap()
	
	
	public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()
	{
		return rhinoNspWritingBodyBuffer;
	} // public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()
	
	
	public void write(int param_char)
	{
		tagBodyBuffer.write(param_char);
	} // public void write(int param_char)
	
	
	public void write(String param_str)
	{
		tagBodyBuffer.write(param_str);
	} // public void write(String param_str)
	
	
	public void write(String param_str, int off, int len)
	{	
		tagBodyBuffer.write(param_str, off, len);
	} // public void write(String param_str, int off, int len)
	
	
	public void write(char[] char_arr)
	{
		tagBodyBuffer.write(char_arr);
	} // public void write(char[] char_arr)
	
	
	public void write(char[] char_arr, int off, int len)
	{
		tagBodyBuffer.write(char_arr, off, len);
	} // public void write(char[] char_arr, int off, int len)
	
	
	public void flush()
	{
		tagBodyBuffer.flush();
	} // public void flush()
	
	
	public void close()
	{
		tagBodyBuffer.close();
	} // public void close()
	
	
	public void resetBuffer()
	{
		tagBodyBuffer.resetBuffer();
	} // public void resetBuffer()
	
	
	public void resetBufferWithNoException()
	{
		tagBodyBuffer.resetBufferWithNoException();
	} // public void resetBufferWithNoException()
	
	
	public int getBufferSize()
	{
		return tagBodyBuffer.getBufferSize();
	} // public int getBufferSize()
	
	
	public int getBufferSizeRemaining()
	{
		return tagBodyBuffer.getBufferSizeRemaining();
	} // public int getBufferSizeRemaining()
	
	
	public boolean isAutoFlush()
	{
		return tagBodyBuffer.isAutoFlush();
	} // public boolean isAutoFlush()
	
	
	public void print(boolean param_bool)
	{
		tagBodyBuffer.print(param_bool);
	} // public void print(boolean param_bool)
	
	
	/**
	 * Doubles get the RhinoUtils number conversion, as in RhinoNspWritingBodyBufferWrapper. Other
	 * objects, null included, go to the tag buffer's own print(Object) rather than String.valueOf.
	 */
	public void print(Object param_obj)
	{
		if(param_obj instanceof Double)
		{
			tagBodyBuffer.print(RhinoUtils.instance.doubleToESNumberString((Double)param_obj));
		}
		else
		{
			tagBodyBuffer.print(param_obj);
		} // if(param_obj instanceof Double)
		
	} // public void print(Object param_obj)
	
	
	public void println()
	{
		tagBodyBuffer.println();
	} // public void println()
	
	
	public void println(Object param_obj)
	{
		// No Double conversion happens here, unlike in print(Object).
		tagBodyBuffer.println(param_obj);
	} // public void println(Object param_obj)
	
	
	public void println(boolean param_bool)
	{
		tagBodyBuffer.println(param_bool);
	} // public void println(boolean param_bool)
	
	
	/**
	 * Both surrounding-buffer accessors delegate, so the link lives on the wrapped TagBodyBuffer
	 * and every wrapper over it sees the same value.
	 */
	public ANspBodyBuffer getSurroundingBuffer()
	{
		return tagBodyBuffer.getSurroundingBuffer();
	} // public ANspBodyBuffer getSurroundingBuffer() 
	
	
	public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer)
	{
		tagBodyBuffer.setSurroundingBuffer(surroundingBuffer);
	} // public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer)
	
	
	public Reader retrieveBufferReader()
	{
		return tagBodyBuffer.retrieveBufferReader();
	} // public Reader retrieveBufferReader()
	
	
	public String getBufferAsStr()
	{
		return tagBodyBuffer.getBufferAsStr();
	} // public String getBufferAsStr()
	
	
	public void printToWriter(Writer writer)
	{
		tagBodyBuffer.printToWriter(writer);
	} // public void printToWriter(Writer writer)
	
	
} // public class RhinoTagBodyBufferWrapper
