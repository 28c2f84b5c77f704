/*
 * Starts one shared motor whose motor.xml gains a counting weblet at /count, both in the default
 * weppli and in a new weppli under /other/. The tests then send raw HTTP/1.0 requests, and the
 * count in each body shows which session served the request. Each test begins without a known
 * cookie, so the tests do not depend on each other's counts.
 */
package com.nornevik.maplecat.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A session kept across requests by its cookie or by the ;SESSIONID= path parameter. */
class SessionTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    String weblet = "<Weblet idt_name=\"count\" weblet_class_name=\"" + CountingWeblet.class.getName() + "\"/>"
        + "<WebletMap idt_name=\"count\" map_pattern=\"/count\" weblet_name=\"count\"/>\n";
    // Each replace is anchored on literal text of the example motor.xml, and String.replace leaves
    // the XML unchanged when that text is absent.
    motor = new TestMotor(xml -> xml
        .replace("<FwdMapper idt_name=\"start\"", weblet + "<FwdMapper idt_name=\"start\"")
        .replace("  </Host>\n\n  <WebConnector", "    <Weppli idt_web_context_path=\"/other/\" base_path=\"WWWROOT/\">"
            + weblet + "</Weppli>\n  </Host>\n\n  <WebConnector"));
  }

  /**
   * A null cookie sends no Cookie header, so the server has to pick a session from the path or
   * create a new one.
   */
  static String get(String path, String cookie) throws Exception {
    return motor.http("GET " + path + " HTTP/1.0\r\nHost: example.test\r\n"
        + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n");
  }

  @Test
  void sessionFollowsItsCookieAndItsPathParam() throws Exception {
    String first = get("/count", null);
    Matcher matcher = Pattern.compile("Set-Cookie: (SESSIONID=[0-9a-f]+)").matcher(first);
    assertTrue(matcher.find(), first);
    assertTrue(first.endsWith("count=1"), first);
    // group(1) holds the whole SESSIONID=hex pair, so it can be replayed either as a Cookie header
    // or as a ;SESSIONID= path parameter.
    String cookie = matcher.group(1);

    String second = get("/count", cookie);
    assertTrue(second.endsWith("count=2"), second);
    // A session that the request already names is not announced again with a new cookie.
    assertFalse(second.contains("Set-Cookie"), second);
    String third = get("/count;" + cookie, null);
    assertTrue(third.endsWith("count=3"), third);
  }

  @Test
  void unknownIdGetsANewSession() throws Exception {
    // The id 0123 names no live session, so the server starts a new session and sends its cookie.
    String answer = get("/count", "SESSIONID=0123");
    assertTrue(answer.contains("Set-Cookie: SESSIONID="), answer);
    assertTrue(answer.endsWith("count=1"), answer);
  }

  @Test
  void anotherWeppliKeepsItsOwnSessionUnderTheSameId() throws Exception {
    // The (?s) flag lets .* match across line breaks, so the whole response is replaced by the
    // captured pair.
    String cookie = get("/count", null).replaceAll("(?s).*Set-Cookie: (SESSIONID=[0-9a-f]+).*", "$1");
    get("/count", cookie);
    // With the same id, /other/count reaches the other weppli and counts from 1, even though
    // /count has already reached 2.
    String other = get("/other/count", cookie);
    assertTrue(other.endsWith("count=1"), other);
  }
}
