package com.nornevik.maplecat.weblet;

import com.nornevik.weppli.AWebletOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Buffered body stream over the connection's stream. Bytes reach the wrapped stream when the
 * buffer is full, on flush() and on close(). print/println write text as UTF-8.
 */
public class FirecatWebletOutputStream extends AWebletOutputStream {
  public static int DEFAULT_BUFFER_SIZE = 8192;

  private OutputStream wrappedOutputStream = null;
  private byte[] buffer = null;
  private int buffer_count = 0;

  public FirecatWebletOutputStream(OutputStream wrappedOutputStream, int buffer_size) {
    this.wrappedOutputStream = wrappedOutputStream;
    this.buffer = new byte[buffer_size];
  }

  private void flushBuffer() throws IOException {
    if (buffer_count > 0) {
      wrappedOutputStream.write(buffer, 0, buffer_count);
      buffer_count = 0;
    }
  }

  public synchronized void write(int b) throws IOException {
    if (buffer_count >= buffer.length) {
      flushBuffer();
    }
    buffer[buffer_count++] = (byte) b;
  }

  /**
   * A block larger than the buffer goes straight to the wrapped stream.
   */
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    if (len >= buffer.length) {
      flushBuffer();
      wrappedOutputStream.write(b, off, len);
      return;
    }
    if (len > buffer.length - buffer_count) {
      flushBuffer();
    }
    System.arraycopy(b, off, buffer, buffer_count, len);
    buffer_count += len;
  }

  public void print(String str) throws IOException {
    byte[] b = String.valueOf(str).getBytes(StandardCharsets.UTF_8);
    write(b, 0, b.length);
  }

  public void println(String str) throws IOException {
    print(str + "\r\n");
  }

  public synchronized void flush() throws IOException {
    flushBuffer();
    wrappedOutputStream.flush();
  }

  public synchronized void close() throws IOException {
    flush();
    wrappedOutputStream.close();
  }
}
