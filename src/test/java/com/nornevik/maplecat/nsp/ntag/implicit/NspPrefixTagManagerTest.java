/*
 * Runs the example pages through a started TestMotor over HTTP to exercise the nsp: tags. One test
 * checks the template, include, text formatting, link, pipe-out and view-source output of
 * tags.nsp. The others post hand-built multipart bodies to FileUploader pages and check the
 * redirect query and which files land under uploads/. Every test shares one motor and its app
 * home, so uploaded files stay between tests.
 */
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
  /**
   * Started once for the class in start and shared by every test, with its app home on disk.
   */
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    // The identity function leaves the motor configuration as the example ships it.
    motor = new TestMotor(xml -> xml);
    // Adds a page whose FileUploader takes several files, with the same target pages as
    // upload.nsp; "allow_mutiple_files" is the attribute name the tag reads, spelled as it is
    // here.
    Files.writeString(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/upload_many.nsp"), "<nsp:FileUploader upload_input_name=\"file\""
        + " file_gen_path=\"uploads/\" accepted_exts=\"txt\" allow_mutiple_files=\"true\" process_success_target_url=\"a.nsp\""
        + " process_error_target_url=\"a.nsp\"/>");
  }

  @Test
  void templateIncludeFormatLinksPipeOutAndViewSource() throws Exception {
    // The expected fragments include CRLF line ends and entity-escaped text, such as
    // "a&nbsp;&lt;b&gt;<br />c", so the checks depend on the exact bytes the tags write.
    String answer = motor.httpGet("/tags.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("<html><head><title>tags</title>")
        && answer.contains("part 2") && answer.contains("a&nbsp;&lt;b&gt;<br />c")
        && answer.contains("<a href=\"index.nsp\"\r\n class=\"k\"\r\n>\r\nhome</a>")
        && answer.contains("[Hello from: Bo<br />\r\n]") && answer.contains("<pre>part <%= 1 + 1 %>"), answer);
  }

  /**
   * Single-file upload to the example's upload.nsp.
   */
  private String upload(String filename, String content) throws Exception {
    return upload("/upload.nsp", filename, content);
  }

  /**
   * Arguments alternate filename and content; each pair becomes one part named "file", and a
   * "send" field plus the closing boundary "--XB--" end the body.
   */
  private String upload(String page, String... filename_and_content) throws Exception {
    String body = "";
    for (int i = 0; i < filename_and_content.length; i += 2) {
      body += "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename_and_content[i] + "\"\r\n"
          + "Content-Type: text/plain\r\n\r\n" + filename_and_content[i + 1] + "\r\n";
    }
    body += "--XB\r\nContent-Disposition: form-data; name=\"send\"\r\n\r\nSend\r\n--XB--\r\n";
    // HTTP/1.0 with a Content-Length taken from body.length(), which equals the byte count only
    // because the body is ASCII.
    return motor.http("POST " + page + " HTTP/1.0\r\nHost: localhost\r\n"
        + "Content-Type: multipart/form-data; boundary=XB\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
  }

  @Test
  void fileUploaderWritesAnAcceptedFileAndRedirects() throws Exception {
    // A 302 redirect whose query carries file_uploaded=true and the filename means the uploader
    // accepted the file.
    String answer = upload("note.txt", "hello upload");
    assertTrue(answer.startsWith("HTTP/1.1 302") && answer.contains("?file_uploaded=true&uploaded_filename=note.txt"), answer);
    Path written = motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/note.txt");
    assertTrue(Files.readString(written).equals("hello upload"));
  }

  @Test
  void fileUploaderRefusesAnExtensionNotAccepted() throws Exception {
    // "sh" is not in accepted_exts="txt", so the upload is refused and nothing is written.
    String answer = upload("run.sh", "echo x");
    assertTrue(answer.contains("?file_uploaded=false"), answer);
    assertTrue(!Files.exists(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/run.sh")));
  }

  @Test
  void fileUploaderChecksEveryFileOfAMultipleUpload() throws Exception {
    // Two .txt files pass, and the second one is written.
    assertTrue(upload("/upload_many.nsp", "one.txt", "1", "two.txt", "2").contains("?file_uploaded=true"));
    assertTrue(Files.exists(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/two.txt")));
    // One accepted and one refused file make the whole upload report false, and the .nsp file is
    // not written.
    assertTrue(upload("/upload_many.nsp", "three.txt", "3", "run.nsp", "<%= 1 %>").contains("?file_uploaded=false"));
    assertTrue(!Files.exists(motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT/uploads/run.nsp")));
  }
}
