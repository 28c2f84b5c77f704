/*
 * Starts the example configuration unchanged in one TestMotor for all tests and sends raw HTTP/1.0
 * requests with chosen Host headers. It checks which host's page answers and that each host's
 * access log holds only that host's requests.
 */
package com.nornevik.maplecat.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Host header picks the host of example/ by name or alias; any other name gets the first host. */
class VirtualHostTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    // The identity function leaves the configuration XML as it is.
    motor = new TestMotor(xml -> xml);
  }

  static String get(String host, String path) throws Exception {
    // An HTTP/1.0 request with an explicit Host header, ended by the blank line after the headers.
    return motor.http("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n");
  }

  @Test
  void hostHeaderPicksHostByNameOrAliasElseTheDefault() throws Exception {
    assertTrue(get("www.example.test", "/index.html").contains("<title>Second host</title>"));
    // Mixed case plus a port after the name must still select the second host, so the port is
    // dropped and case ignored.
    assertTrue(get("Example.Test:" + motor.webPort, "/index.html").contains("<title>Second host</title>"));
    assertTrue(get("localhost", "/index.html").contains("<title>It works</title>"));
    assertTrue(get("unknown.invalid", "/index.html").contains("<title>It works</title>"));
  }

  @Test
  void accessLogOfAHostHoldsOnlyItsOwnRequests() throws Exception {
    get("example.test", "/second-only");
    get("localhost", "/first-only");
    Path log = motor.appHome.resolve("logs/second_access.log");
    List<String> lines = Files.readAllLines(log);
    // /second-only does not exist on that host, so its log line ends with the request in quotes
    // and status 404.
    assertTrue(lines.stream().anyMatch(line -> line.endsWith("\"GET /second-only\" 404")), lines.toString());
    // The localhost request must not show up in the second host's log.
    assertEquals(0, lines.stream().filter(line -> line.contains("/first-only")).count());
  }
}
