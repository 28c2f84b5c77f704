/*
 * Serves NSP pages through a started TestMotor and checks the HTTP answers. It covers normal
 * output, error pages with file, line, column and fragment, JavaScript library imports, recursive
 * includes, halting a request, page names with a dash, and view-source permissions. start writes
 * the extra pages into the default host's WWWROOT and into a second host's WWWROOT before any test
 * runs. The second host is configured to disallow view-source.
 */
package com.nornevik.maplecat.nsp.rhino;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NSP pages of example/ (index.nsp) compiled and run through a started motor, their error pages,
 * and their view-source.
 */
class RhinoNspEndPointFilterTest {
  /**
   * Shared by every test and started once in start.
   */
  static TestMotor motor;
  /**
   * WWWROOT of the default host, where start writes the pages under test.
   */
  static Path root;

  @BeforeAll
  static void start() throws Exception {
    // The second host's Weppli disallows view-source.
    motor = new TestMotor(xml -> xml.replace("base_path=\"WWWROOT/\">", "base_path=\"WWWROOT/\" fg_disallow_view_src=\"true\">"));
    root = motor.appHome.resolve("WEBHOST/DEFAULT/WWWROOT");
    Files.writeString(root.resolve("unclosed.nsp"), "<html>\n<p>one</p>\n  <% var a = 1;\n");
    Files.writeString(root.resolve("inc_error.nsp"), "<html>\n<%@ include src=\"bad.inc\" %>\n</html>\n");
    Files.writeString(root.resolve("bad.inc"), "line1\nline2 <%= nope.x %>\n");
    Files.writeString(root.resolve("bad_lib.nsp"), "<%@ import jslib_src=\"/broken.js\" %>\n<%= 1 %>\n");
    Files.writeString(root.resolve("WEPPLI_BINF/jslib/broken.js"), "var a = 1;\nvar b = a.foo.bar;\n");
    // Throws HaltRequestRtException from Java through Rhino's Packages bridge, between the client
    // text "a" and "b".
    Files.writeString(root.resolve("halt.nsp"), "a<% throw new Packages.com.nornevik.weppli.HaltRequestRtException(); %>b\n");
    Files.writeString(root.resolve("my-page.nsp"), "dash <%= 1 + 1 %>\n");
    Files.writeString(root.resolve("hidden.nsp"), "<%@ page disallow_view_src=\"true\" %>\nsecret\n");
    Files.writeString(root.resolve("rel_lib.nsp"), "<%@ import jslib_src=\"greet.js\" %>\n<%= greet('rel') %>\n");
    // Includes itself, which the parser must refuse rather than expand without end.
    Files.writeString(root.resolve("self.nsp"), "x<%@ include src=\"self.nsp\" %>\n");
    Files.writeString(root.resolve("absent_param.nsp"), "[<%= request.getReqParam(\"nope\") %>]\n");
    // The same one-line content as an .nsp and a .tsp page on the second host, where view-source
    // is disallowed.
    for (String page : new String[] {"p.nsp", "p.tsp"}) Files.writeString(motor.appHome.resolve("WEBHOST/SECOND/WWWROOT/" + page), "p\n");
  }

  @Test
  void pageRunsScriptsPrintsImportsIncludesAndTags() throws Exception {
    String answer = motor.httpGet("/index.nsp");
    // Needs the response header with charset as well as the body fragments.
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("Content-Type: text/html; charset=UTF-8"), answer);
    assertTrue(answer.contains("<p>a=2</p>") && answer.contains("<p>b=4</p>") && answer.contains("<p>Hello, nsp</p>")
        && answer.contains("<div title=\"2\">boxed</div>") && answer.contains("source of this page")
        && !answer.contains("server comment"), answer);
  }

  @Test
  void parseErrorNamesFileLineAndColumn() throws Exception {
    String answer = motor.httpGet("/unclosed.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 500") && answer.contains("Server Script Parse Exception")
        && answer.contains("unclosed.nsp<br />Around line number: 3<br />Near char number: 3"), answer);
  }

  @Test
  void scriptErrorInAnIncludedFileShowsThatFilesLine() throws Exception {
    // In "line2 <%= nope.x %>", char 10 is the space right after "<%="; the fragment comes
    // HTML-escaped, so > shows as &gt;.
    String answer = motor.httpGet("/inc_error.nsp");
    assertTrue(answer.contains("bad.inc<br />Around line number: 2<br />Near char number: 10")
        && answer.contains("Line Fragment:<br /> nope.x %&gt;"), answer);
  }

  @Test
  void errorInAJsLibIsShownAtTheImportLine() throws Exception {
    String answer = motor.httpGet("/bad_lib.nsp");
    assertTrue(answer.contains("bad_lib.nsp<br />Around line number: 1<br />") && answer.contains("(/broken.js#2)"), answer);
  }

  @Test
  void jsLibWithoutLeadingSlashIsFound() throws Exception {
    String answer = motor.httpGet("/rel_lib.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("Hello, rel"), answer);
  }

  @Test
  void pageThatIncludesItselfGetsAParseError() throws Exception {
    // The message names the file that includes itself.
    String answer = motor.httpGet("/self.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 500") && answer.contains("Recursive include of file: self.nsp"), answer);
  }

  @Test
  void absentValuePrintsAsNull() throws Exception {
    // A request parameter that is absent prints as the text null.
    String answer = motor.httpGet("/absent_param.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("[null]"), answer);
  }

  @Test
  void haltRequestEndsThePageWithoutAnErrorPage() throws Exception {
    // The page still answers 200, and no exception text reaches the body.
    String answer = motor.httpGet("/halt.nsp");
    assertTrue(answer.startsWith("HTTP/1.1 200") && !answer.contains("Exception"), answer);
  }

  @Test
  void pageNameThatIsNoJavaIdentifierIsServed() throws Exception {
    // The name "my-page" cannot be a Java identifier as it stands, but the page still compiles and
    // prints 1 + 1.
    assertTrue(motor.httpGet("/my-page.nsp").contains("dash 2"));
  }

  @Test
  void viewSourceShowsThePageUnlessItsDirectiveDisallows() throws Exception {
    // The ;server_view_src=true path parameter returns the page source as plain text.
    String answer = motor.httpGet("/index.nsp;server_view_src=true");
    assertTrue(answer.contains("Content-Type: text/plain") && answer.contains("<%! function twice(n)"), answer);
    // The page directive disallow_view_src makes view-source of this page answer 403.
    assertTrue(motor.httpGet("/hidden.nsp;server_view_src=true").startsWith("HTTP/1.1 403"));
    // jstag_prefix and jstag_name select the source of the Box tag instead of the page.
    assertTrue(motor.httpGet("/index.nsp;server_view_src=true&jstag_prefix=jstag&jstag_name=Box").contains("function handleStartTag()"));
    for (String page : new String[] {"/p.nsp", "/p.tsp"}) {
      // Host example.test is sent to reach the second host, where the motor-level disallow gives
      // 403 for both extensions, and no filter source leaks into the denial.
      String denied = motor.http("GET " + page + ";server_view_src=true&jsfilter_prefix=demo&jsfilter_name=stamp HTTP/1.0\r\n"
          + "Host: example.test\r\n\r\n");
      assertTrue(denied.startsWith("HTTP/1.1 403") && !denied.contains("handleFilter"), denied);
    }
  }
}
