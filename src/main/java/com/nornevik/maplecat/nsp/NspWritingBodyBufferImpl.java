package com.nornevik.maplecat.nsp;

import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.nsp.ANspBodyBuffer;

/**
 * The resOut of a page: a char buffer in front of the response body writer. When the buffer is
 * full it is written to the body writer (auto flush); flush also flushes that writer. Inside a
 * tag the response is a TagHttpWebletResponseWrapper, whose body writer is the body buffer of
 * the enclosing tag, so the output lands there.
 */
public class NspWritingBodyBufferImpl extends ANspBodyBuffer {

  public static final int DEFAULT_CHAR_BUFFER_SIZE = 8192;

  IHttpWebletResponse response = null;
  char[] char_buff_arr = null;
  int char_buff_ptr = 0;

  public NspWritingBodyBufferImpl(IHttpWebletResponse response, int charBufferSize) {
    this.response = response;
    this.char_buff_arr = new char[charBufferSize];
  }

  public void write(int value) {
    if (char_buff_ptr >= char_buff_arr.length) {
      writeBufferToBodyWriter();
    }
    char_buff_arr[char_buff_ptr++] = (char) value;
  }

  public void write(char[] char_arr, int off, int len) {
    for (int i = off; i < off + len; i++) {
      write(char_arr[i]);
    }
  }

  private void writeBufferToBodyWriter() {
    if (char_buff_ptr != 0) {
      response.getBodyWriter().write(char_buff_arr, 0, char_buff_ptr);
      char_buff_ptr = 0;
    }
  }

  public void flush() {
    writeBufferToBodyWriter();
    response.getBodyWriter().flush();
  }

  /**
   * Pushes the buffered chars out; the body writer belongs to the response and stays open.
   */
  public void close() {
    flush();
  }

  /**
   * Drops the chars not yet written to the body writer.
   */
  public void resetBuffer() {
    char_buff_ptr = 0;
  }

  public void resetBufferWithNoException() {
    resetBuffer();
  }

  public int getBufferSize() {
    return char_buff_arr.length;
  }

  public int getBufferSizeRemaining() {
    return char_buff_arr.length - char_buff_ptr;
  }

  public boolean isAutoFlush() {
    return true;
  }
}
