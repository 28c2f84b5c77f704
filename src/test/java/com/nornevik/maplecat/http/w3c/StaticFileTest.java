/*
 * Starts the example with an extra init attribute setting a 404 redirect URL. It writes a few
 * files and directories under the default host's web root, then checks content types, directory
 * redirects and missing-file answers over HTTP.
 */
package com.nornevik.maplecat.http.w3c;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Static files of a host's web application through W3cStaticResourceEndPointFilter. */
class StaticFileTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    // String.replace inserts the InitStrAttr before every FwdMapper named start. If the XML text
    // no longer contains that marker, nothing is inserted and the redirect test fails.
    motor = new TestMotor(xml -> xml.replace("<FwdMapper idt_name=\"start\"",
        "<InitStrAttr idt_name=\"firecat_error_404_redirect_url\" value=\"/index.html\"/><FwdMapper idt_name=\"start\""));
    Path root = motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT");
    Files.createDirectories(root.resolve("docs"));
    Files.createDirectories(root.resolve("empty"));
    // "docs index" is 10 bytes, the Content-Length the first test expects.
    Files.write(root.resolve("docs/index.html"), "docs index".getBytes());
    Files.write(root.resolve("docs/a.css"), "body{}".getBytes());
    // The .zzz extension has no known type, so content/unknown is expected.
    Files.write(root.resolve("docs/a.zzz"), "??".getBytes());
  }

  @Test
  void filesGetMappedGuessedOrDefaultContentType() throws Exception {
    String html = motor.httpGet("/docs/index.html");
    assertTrue(html.startsWith("HTTP/1.1 200"), html);
    // The HTML type gets a charset UTF-8 parameter added, while the CSS type is expected without
    // one.
    assertTrue(html.contains("Content-Type: text/html; charset=UTF-8\r\n"), html);
    assertTrue(html.contains("Content-Length: 10\r\n") && html.endsWith("docs index"), html);
    assertTrue(motor.httpGet("/docs/a.css").contains("Content-Type: text/css\r\n"));
    assertTrue(motor.httpGet("/docs/a.zzz").contains("Content-Type: content/unknown\r\n"));
  }

  @Test
  void directoryRedirectsToItsDefaultFileOrIsNotFound() throws Exception {
    String answer = motor.httpGet("/docs");
    // A directory asked for without a trailing slash redirects to its index.html, with an absolute
    // Location that carries the motor's port.
    assertTrue(answer.startsWith("HTTP/1.1 302"), answer);
    assertTrue(answer.contains("Location: http://localhost:" + motor.webPort + "/docs/index.html\r\n"), answer);
    // A directory with no default file gives 404.
    assertTrue(motor.httpGet("/empty/").startsWith("HTTP/1.1 404"));
    assertTrue(motor.httpGet("/nothing.html").contains("File not found."));
  }

  @Test
  void missingFileRedirectsWhereTheWeppliSays() throws Exception {
    // With Host example.test the missing file is redirected, while the default host in the
    // previous test answers with "File not found.".
    String answer = motor.http("GET /nothing.html HTTP/1.0\r\nHost: example.test\r\n\r\n");
    assertTrue(answer.startsWith("HTTP/1.1 302"), answer);
    assertTrue(answer.contains("/index.html\r\n"), answer);
  }
}
