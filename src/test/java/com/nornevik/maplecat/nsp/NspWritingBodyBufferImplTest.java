/*
 * Checks that NspWritingBodyBufferImpl passes a full buffer on to the response's body writer, and
 * that resetBuffer then discards only what is still buffered.
 */
package com.nornevik.maplecat.nsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletOutputWriter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class NspWritingBodyBufferImplTest {

  @Test
  void fullBufferGoesToBodyWriterAndResetDropsOnlyTheRest() throws Exception {
    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
    WebletOutputWriter bodyWriter = new WebletOutputWriter(bodyStream, "UTF-8");
    // A dynamic proxy stands in for the response; getBodyWriter returns the writer over
    // bodyStream, and every other method returns null.
    IHttpWebletResponse response = (IHttpWebletResponse) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { IHttpWebletResponse.class },
        (proxy, method, args) -> method.getName().equals("getBodyWriter") ? bodyWriter : null);

    // With a capacity of 4, printing "abcdef" fills the buffer with "abcd", which goes to the body
    // writer, and "ef" stays buffered; resetBuffer drops "ef", and flush sends "g", giving
    // "abcdg".
    NspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, 4);
    resOut.print("abcdef");
    resOut.resetBuffer();
    resOut.print("g");
    resOut.flush();

    assertEquals("abcdg", bodyStream.toString("UTF-8"));
  }
}
