package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.weppli.nsp.ANspBodyBuffer;
import com.nornevik.weppli.nsp.ntag.TagBodyBuffer;

import java.io.Reader;
import java.io.Writer;

/**
 * Form of a tag body buffer handed to scripts. It holds the TagBodyBuffer together with the
 * RhinoNspWritingBodyBufferWrapper returned by getRhinoNspWritingBodyBufferWrapper.
 */
public class RhinoTagBodyBufferWrapper {
	public static String CRLF = "\r\n";

	TagBodyBuffer tagBodyBuffer = null;
	RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer = null;


	public RhinoTagBodyBufferWrapper(TagBodyBuffer tagBodyBuffer) {
		// The writing wrapper created here forwards to the same TagBodyBuffer, so writes through
		// either object reach one buffer.
		this(new RhinoNspWritingBodyBufferWrapper(tagBodyBuffer), tagBodyBuffer);
	} // public RhinoTagBodyBufferWrapper(TagBodyBuffer tagBodyBuffer)

	/**
	 * Nothing here ties rhinoNspWritingBodyBuffer to tagBodyBuffer. The write and print methods
	 * below always go to tagBodyBuffer directly.
	 */
	public RhinoTagBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, TagBodyBuffer tagBodyBuffer) {
		this.tagBodyBuffer = tagBodyBuffer;
		this.rhinoNspWritingBodyBuffer = rhinoNspWritingBodyBuffer;
	} // public RhinoTagBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, TagBodyBuffer tagBodyBuffer)


	public ANspBodyBuffer unWrap() {
		return tagBodyBuffer;
	} // unWrap()


	public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper() {
		return rhinoNspWritingBodyBuffer;
	} // public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()


	public void write(int ch) {
		tagBodyBuffer.write(ch);
	} // public void write(int ch)

	public void write(String str) {
		tagBodyBuffer.write(str);
	} // public void write(String str)

	public void write(String str, int off, int len) {
		tagBodyBuffer.write(str, off, len);
	} // write(String str, int off, int len)

	public void write(char[] chars) {
		tagBodyBuffer.write(chars);
	} // write(char[] chars)

	public void write(char[] chars, int off, int len) {
		tagBodyBuffer.write(chars, off, len);
	} // write(char[] chars, int off, int len)

	public void flush() {
		tagBodyBuffer.flush();
	} // public void flush()

	public void close() {
		tagBodyBuffer.close();
	} // public void close()


	public void resetBuffer() {
		tagBodyBuffer.resetBuffer();
	} // public void resetBuffer()

	public void resetBufferWithNoException() {
		tagBodyBuffer.resetBufferWithNoException();
	} // public void resetBufferWithNoException() 

	public int getBufferSize() {
		return tagBodyBuffer.getBufferSize();
	} // public int getBufferSize()

	public int getBufferSizeRemaining() {
		return tagBodyBuffer.getBufferSizeRemaining();
	} // public int getBufferSizeRemaining()

	public boolean isAutoFlush() {
		return tagBodyBuffer.isAutoFlush();
	} // public boolean isAutoFlush()


	public void print(boolean value) {
		tagBodyBuffer.print(value);
	} // print(boolean value)

	/**
	 * Doubles get the same ES number formatting as in RhinoNspWritingBodyBufferWrapper. Other
	 * objects go to tagBodyBuffer.print(Object) as they are, not through toString(), so null is
	 * not dereferenced here.
	 */
	public void print(Object obj) {
		if(obj instanceof Double)
		{
			tagBodyBuffer.print(RhinoUtils.doubleToESNumberString((Double)obj));
		} // if
		else
		{
			tagBodyBuffer.print(obj);
		} // else
	} // print(Object obj)

	public void println() {
		tagBodyBuffer.println();
	} // println()

	/**
	 * Unlike print(Object), no Double formatting is applied here.
	 */
	public void println(Object obj) {
		tagBodyBuffer.println(obj);
	} // println(Object obj)

	public void println(boolean value) {
		tagBodyBuffer.println(value);
	} // println(boolean value)

	/**
	 * Unlike RhinoNspWritingBodyBufferWrapper, this wrapper also forwards TagBodyBuffer's
	 * surrounding-buffer and read-back methods.
	 */
	public ANspBodyBuffer getSurroundingBuffer() {
		return tagBodyBuffer.getSurroundingBuffer();
	} // public ANspBodyBuffer getSurroundingBuffer()

	public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer) {
		tagBodyBuffer.setSurroundingBuffer(surroundingBuffer);
	} // public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer)

	public Reader retrieveBufferReader() {
		return tagBodyBuffer.retrieveBufferReader();
	} // public Reader retrieveBufferReader()

	public String getBufferAsStr() {
		return tagBodyBuffer.getBufferAsStr();
	} // public String getBufferAsStr()

	public void printToWriter(Writer writer) {
		tagBodyBuffer.printToWriter(writer);
	} // public void printToWriter(Writer writer)

} // public class RhinoTagBodyBufferWrapper
