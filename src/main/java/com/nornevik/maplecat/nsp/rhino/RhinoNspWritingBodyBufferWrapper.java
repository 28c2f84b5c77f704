package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

/**
 * Object handed to page scripts as resOut; every call is forwarded to the wrapped ANspBodyBuffer.
 */
public class RhinoNspWritingBodyBufferWrapper {
	public static String CRLF = "\r\n";

	ANspBodyBuffer nspBodyBuffer = null;


	public RhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer) {
		this.nspBodyBuffer = nspBodyBuffer;
	} // public RhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)


	public ANspBodyBuffer unWrap() {
		return nspBodyBuffer;
	} // unWrap()


	public void write(int ch) {
		nspBodyBuffer.write(ch);
	} // public void write(int ch)

	public void write(String str) {
		nspBodyBuffer.write(str);
	} // public void write(String str)

	public void write(String str, int off, int len) {
		nspBodyBuffer.write(str, off, len);
	} // write(String str, int off, int len)

	public void write(char[] chars) {
		nspBodyBuffer.write(chars);
	} // write(char[] chars)

	public void write(char[] chars, int off, int len) {
		nspBodyBuffer.write(chars, off, len);
	} // write(char[] chars, int off, int len)

	public void flush() {
		nspBodyBuffer.flush();
	} // public void flush()

	public void close() {
		nspBodyBuffer.close();
	} // public void close()


	public void resetBuffer() {
		nspBodyBuffer.resetBuffer();
	} // public void resetBuffer()

	public void resetBufferWithNoException() {
		nspBodyBuffer.resetBufferWithNoException();
	} // public void resetBufferWithNoException() 

	public int getBufferSize() {
		return nspBodyBuffer.getBufferSize();
	} // public int getBufferSize()

	public int getBufferSizeRemaining() {
		return nspBodyBuffer.getBufferSizeRemaining();
	} // public int getBufferSizeRemaining()

	public boolean isAutoFlush() {
		return nspBodyBuffer.isAutoFlush();
	} // public boolean isAutoFlush()


	public void print(boolean value) {
		nspBodyBuffer.print(value);
	} // print(boolean value)

	/**
	 * JS numbers arrive as Double and are formatted by RhinoUtils.doubleToESNumberString rather
	 * than Double.toString, which would render 3 as "3.0". Any other value is printed through
	 * String.valueOf(), so a null obj prints as "null".
	 */
	public void print(Object obj) {
		if(obj instanceof Double)
		{
			nspBodyBuffer.print(RhinoUtils.doubleToESNumberString((Double)obj));
		} // if
		else
		{
			nspBodyBuffer.print(String.valueOf(obj));
		} // else
	} // print(Object obj)

	public void println() {
		nspBodyBuffer.println();
	} // println()

	/**
	 * Passes obj through unchanged, without the Double formatting that print(Object) applies.
	 */
	public void println(Object obj) {
		nspBodyBuffer.println(obj);
	} // println(Object obj)

	public void println(boolean value) {
		nspBodyBuffer.println(value);
	} // println(boolean value)

} // public class RhinoNspWritingBodyBufferWrapper
