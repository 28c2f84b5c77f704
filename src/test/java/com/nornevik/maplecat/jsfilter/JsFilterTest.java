/*
 * Starts the example with an extra JsFilterMapper for /none.html whose script does not exist. It
 * checks the X-JsFilter header that the example's stamp filter adds to a static page and to a
 * jslet, and the error naming the missing filter script.
 */
package com.nornevik.maplecat.jsfilter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JS filter of example/ (jsfilter/demo/stamp.js) through a started motor: JsFilter+JsFilterMap
 * around a static file, JsFilterMapper around a JavaScriptlet.
 */
class JsFilterTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    // String.replace inserts the new mapper before every "      <JsFilterMap " occurrence in the
    // XML.
    motor = new TestMotor(xml -> xml.replace("      <JsFilterMap ",
        "      <JsFilterMapper idt_name=\"none\" map_pattern=\"/none.html\" jsfilter_prefix=\"demo\" jsfilter_name=\"none\"/>\n"
        + "      <JsFilterMap "));
    // A real static file behind /none.html leaves the missing filter script as the only cause of
    // failure.
    Files.writeString(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/none.html"), "none");
  }

  @Test
  void filterMapMarksTheResponseOfAStaticFile() throws Exception {
    String answer = motor.httpGet("/index.html");
    assertTrue(answer.contains("\r\nX-JsFilter: html\r\n") && answer.contains("It works"), answer);
  }

  @Test
  void filterMapperMarksTheRequestOfAJslet() throws Exception {
    String answer = motor.httpGet("/api/x");
    // On the jslet the header reads "api", and the body's stamp=api shows the script saw the mark
    // the filter put on the request.
    assertTrue(answer.contains("\r\nX-JsFilter: api\r\n") && answer.contains("stamp=api"), answer);
  }

  @Test
  void filterWithoutScriptIsNamed() throws Exception {
    String answer = motor.httpGet("/none.html");
    assertTrue(answer.contains("JsFilter not found: /demo/none"), answer);
  }
}
