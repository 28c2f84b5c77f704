/*
 * Runs TestEcmaScript.service on a parsed GET request while the database URL points at a port with
 * no server. The answer must hold the printed output and an error line.
 */
package com.nornevik.maplecat.nsp.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeParser;

class TestEcmaScriptTest {

  @Test
  void serviceSendsWhatWasPrintedAndTheErrorWhenTheDatabaseIsDown() throws Exception {
    // The property stays set for the rest of the JVM; port 1 makes the connection fail.
    System.setProperty("testecmascript.db_url", "jdbc:postgresql://127.0.0.1:1/none");
    HttpRequestMessage msg = (HttpRequestMessage) new MimeParser(
        new ByteArrayInputStream("GET /t HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)), new MimeParserRequestFactory()).parse();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second argument is passed as null; the answer is written to out.
    new TestEcmaScript().service(msg, null, out);
    String answer = out.toString(StandardCharsets.ISO_8859_1);
    // "Uri:/t" echoes the request path, and the bold Error label shows the failed database call.
    assertTrue(answer.contains("Hello World!!") && answer.contains("Uri:/t") && answer.contains("<b>Error:</b>"), answer);
  }
}
