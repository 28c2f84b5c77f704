/*
 * Presents an existing ANspBodyBuffer as a second ANspBodyBuffer by passing every write, print,
 * println, flush, close, reset and size call straight to the wrapped buffer, unchanged. Alongside
 * it the object keeps a RhinoNspWritingBodyBufferWrapper and returns it from a getter. The
 * one-argument constructor builds that wrapper over the same buffer, and the two-argument
 * constructor takes one from the caller. None of the forwarding methods goes through that second
 * object.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

public class RhinoNspBodyBufferWrapper extends ANspBodyBuffer {

    public static String CRLF = "\r\n"; 
    /**
     * This is the target of every forwarded call. Nothing checks it for null, so a null surfaces
     * as a NullPointerException on the first forwarded call.
     */
    ANspBodyBuffer nspBodyBuffer = null;
    RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer = null;

    public RhinoNspBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer) {
        // Wraps the same buffer in a new RhinoNspWritingBodyBufferWrapper, so both fields are
        // built from one underlying buffer.
        this(new RhinoNspWritingBodyBufferWrapper(nspBodyBuffer), nspBodyBuffer);
    }

    /**
     * The caller chooses the pairing. Both arguments are stored as given, with no check that the
     * writing wrapper was built over nspBodyBuffer.
     */
    public RhinoNspBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer, ANspBodyBuffer nspBodyBuffer) {
        this.nspBodyBuffer = nspBodyBuffer;
        this.rhinoNspWritingBodyBuffer = rhinoNspWritingBodyBuffer;
    }

    public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper() {
        return rhinoNspWritingBodyBuffer;
    }

    /**
     * Each override below only delegates. Buffer limits, auto-flush and any exception on reset or
     * close come from the wrapped buffer.
     */
    @Override
    public void write(int c) {
        nspBodyBuffer.write(c);
    }

    @Override
    public void write(String str) {
        nspBodyBuffer.write(str);
    }

    @Override
    public void write(String str, int off, int len) {
        nspBodyBuffer.write(str, off, len);
    }

    @Override
    public void write(char[] chars) {
        nspBodyBuffer.write(chars);
    }

    @Override
    public void write(char[] chars, int off, int len) {
        nspBodyBuffer.write(chars, off, len);
    }

    @Override
    public void flush() {
        nspBodyBuffer.flush();
    }

    @Override
    public void close() {
        nspBodyBuffer.close();
    }

    @Override
    public void resetBuffer() {
        nspBodyBuffer.resetBuffer();
    }
    /**
     * Forwards as well, so whether a reset error is suppressed depends entirely on the wrapped
     * buffer.
     */
    @Override
    public void resetBufferWithNoException() {
        nspBodyBuffer.resetBufferWithNoException();
    }

    @Override
    public int getBufferSize() {
        return nspBodyBuffer.getBufferSize();
    }

    @Override
    public int getBufferSizeRemaining() {
        return nspBodyBuffer.getBufferSizeRemaining();
    }

    @Override
    public boolean isAutoFlush() {
        return nspBodyBuffer.isAutoFlush();
    }

    @Override
    public void print(char[] chars) {
        nspBodyBuffer.print(chars);
    }
    @Override
    public void print(boolean b) {
        nspBodyBuffer.print(b);
    }

    @Override
    public void print(Object obj) {
        nspBodyBuffer.print(obj);
    }

    @Override
    public void println() {
        nspBodyBuffer.println();
    }
    @Override
    public void println(Object obj) {
        nspBodyBuffer.println(obj);
    }
    @Override
    public void println(boolean b) {
        nspBodyBuffer.println(b);
    }
    @Override
    public void println(char[] chars) {
        nspBodyBuffer.println(chars);
    }

    @Override
    public void print(String str) {
        nspBodyBuffer.print(str);
    }
    @Override
    public void println(String str) {
        nspBodyBuffer.println(str);
    }
}
