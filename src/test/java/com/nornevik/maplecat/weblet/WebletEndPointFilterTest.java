package com.nornevik.maplecat.weblet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Java filters from motor.xml at motor, host and weppli level, and the weppli's Weblet, FwdMapper
 * and Pagelet mappings, on the second host of example/.
 */
class WebletEndPointFilterTest {
  static TestMotor motor;

  static String filter(String name, String map_attrs) {
    return "<Filter idt_name=\"" + name + "\" filter_class_name=\"" + TrailFilter.class.getName() + "\">"
        + "<InitStrAttr idt_name=\"name\" value=\"" + name + "\"/></Filter>"
        + "<FilterMap idt_name=\"" + name + "\" filter_name=\"" + name + "\" " + map_attrs + "/>\n";
  }

  @BeforeAll
  static void start() throws Exception {
    motor = new TestMotor(xml -> xml
        .replace("  <Host idt_hostname=\"www.example.test\"",
            filter("d", "map_pattern=\"*\" fg_delegate=\"true\"") + filter("m", "map_pattern=\"*\"")
            + "  <Host idt_hostname=\"www.example.test\"")
        .replace("<AccessLogger idt_name=\"second\"", filter("h", "map_pattern=\"*\"") + "<AccessLogger idt_name=\"second\"")
        .replace("<FwdMapper idt_name=\"start\"", filter("w", "map_pattern=\"*\"")
            + "<Weblet idt_name=\"home\" weblet_class_name=\"com.nornevik.maplecat.weblet.implicit.FwdWeblet\">"
            + "<InitStrAttr idt_name=\"target_uri_path\" value=\"/index.html\"/></Weblet>"
            + "<WebletMap idt_name=\"home\" map_pattern=\"/home\" weblet_name=\"home\"/>"
            + "<WebletMap idt_name=\"echo\" map_pattern=\"/echo/*\" weblet_name=\"home\"/>"
            + filter("e", "map_pattern=\"/echo\"") + filter("o", "map_pattern=\"/other\"")
            + "<Pagelet idt_name=\"p\" pagelet_uri_path=\"/index.html\"/>"
            + "<PageletMap idt_name=\"p\" map_pattern=\"/page/*\" pagelet_name=\"p\"/>\n"
            + "<FwdMapper idt_name=\"start\""));
  }

  static String get(String path) throws Exception {
    return motor.http("GET " + path + " HTTP/1.0\r\nHost: example.test\r\n\r\n");
  }

  @Test
  void filtersRunMotorThenHostThenWeppliAroundAMappedWeblet() throws Exception {
    // the motor-level filter d comes first in motor.xml, but fg_delegate="true" sorts it last
    String answer = get("/home");
    assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
    assertTrue(answer.contains("Second host"), answer);
    assertTrue(answer.contains("X-Trail: m,h,w,d\r\n"), answer);
  }

  @Test
  void aWebletMapPatternGivesTheWebletPathAndItsFilterMaps() throws Exception {
    // "/echo/*" on "/echo/a" gives the weblet full path "/echo" and the path info "a", as a
    // JsletMapper does; the FilterMap on "/echo" applies, the one on "/other" does not
    String answer = get("/echo/a?q=one");
    assertTrue(answer.contains("Second host"), answer);
    assertTrue(answer.contains("X-Weblet-Path: /echo a\r\n"), answer);
    assertTrue(answer.contains("X-Trail: m,h,e,w,d\r\n"), answer);
  }

  @Test
  void fwdMapperAndPageletForwardToTheirTarget() throws Exception {
    assertTrue(get("/start").contains("Second host"));
    assertTrue(get("/page/x").contains("Second host"));
    assertTrue(get("/startx").startsWith("HTTP/1.1 404"));
  }
}
