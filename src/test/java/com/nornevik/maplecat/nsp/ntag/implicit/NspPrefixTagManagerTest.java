package com.nornevik.maplecat.nsp.ntag.implicit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The nsp: tags of example/tags.nsp and example/upload.nsp run through a started motor.
 */
class NspPrefixTagManagerTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    motor = new TestMotor(xml -> xml);
  }

  @Test
  void templateIncludeFormatLinksPipeOutAndViewSource() throws Exception {
    String answer = motor.httpGet("/tags.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("<html><head><title>tags</title>")
        && answer.contains("part 2") && answer.contains("a&nbsp;&lt;b&gt;<br />c")
        && answer.contains("<a href=\"index.nsp\"\r\n class=\"k\"\r\n>\r\nhome</a>")
        && answer.contains("[Hello from: Bo<br />\r\n]") && answer.contains("<pre>part <%= 1 + 1 %>"), answer);
  }

  private String upload(String filename, String content) throws Exception {
    String body = "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
        + "Content-Type: text/plain\r\n\r\n" + content + "\r\n"
        + "--XB\r\nContent-Disposition: form-data; name=\"send\"\r\n\r\nSend\r\n--XB--\r\n";
    return motor.http("POST /upload.nsp HTTP/1.0\r\nHost: localhost\r\n"
        + "Content-Type: multipart/form-data; boundary=XB\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
  }

  @Test
  void fileUploaderWritesAnAcceptedFileAndRedirects() throws Exception {
    String answer = upload("note.txt", "hello upload");
    assertTrue(answer.startsWith("HTTP/1.1 302") && answer.contains("?file_uploaded=true&uploaded_filename=note.txt"), answer);
    Path written = motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/note.txt");
    assertTrue(Files.readString(written).equals("hello upload"));
  }

  @Test
  void fileUploaderRefusesAnExtensionNotAccepted() throws Exception {
    String answer = upload("run.sh", "echo x");
    assertTrue(answer.contains("?file_uploaded=false"), answer);
    assertTrue(!Files.exists(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/run.sh")));
  }
}
