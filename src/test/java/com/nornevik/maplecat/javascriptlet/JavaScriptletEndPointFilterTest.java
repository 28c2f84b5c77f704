/*
 * Starts the example with a second weppli at /app/ added inside the host, holding two
 * JsletMappers, and writes a script that fails when run. The tests reach jslets by their
 * /jslet/prefix/name path and by mapper patterns, in the root and /app/ contexts, and check the
 * 404 and 500 messages.
 */
package com.nornevik.maplecat.javascriptlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JavaScriptlets of example/ (jslet/demo/hello.js) run through a started motor, by path and by
 * JsletMapper, in the root context and in a second context "/app/".
 */
class JavaScriptletEndPointFilterTest {
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    // String.replace inserts the weppli before every "  </Host>" in the XML. The "gone" mapper
    // names a script demo/gone that the tests expect not to exist.
    motor = new TestMotor(xml -> xml.replace("  </Host>",
        "    <Weppli idt_web_context_path=\"/app/\" base_path=\"WWWROOT/\">\n"
        + "      <JsletMapper idt_name=\"api\" map_pattern=\"/api/*\" jslet_prefix=\"demo\" jslet_name=\"hello\"/>\n"
        + "      <JsletMapper idt_name=\"gone\" map_pattern=\"/gone/*\" jslet_prefix=\"demo\" jslet_name=\"gone\"/>\n"
        + "    </Weppli>\n  </Host>"));
    Files.writeString(motor.appHome.resolve("jslet/demo/broken.js"),
        "function handleRequest(request, response) {\n  response.getBodyWriter().println(noSuchThing.x);\n}\n");
  }

  @Test
  void pathRunsTheScriptWithPathInfo() throws Exception {
    // Whatever follows the script name /jslet/demo/hello becomes path_info, here "/more".
    String answer = motor.httpGet("/jslet/demo/hello/more");
    assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("Hello from jslet /jslet/demo/hello, path_info=/more,"), answer);
    // The "+" in the path is kept as it is in path_info.
    assertTrue(motor.httpGet("/jslet/demo/hello/a+b").contains("path_info=/a+b,"));
  }

  @Test
  void mapperRunsTheScriptWithItsInitAttrs() throws Exception {
    String answer = motor.httpGet("/api/x/y");
    assertTrue(answer.contains("Hello from jslet /api, path_info=x/y, greeting=hi,"), answer);
  }

  @Test
  void pathAndMapperWorkInAContextOtherThanRoot() throws Exception {
    // In the /app/ context the reported jslet path includes the context prefix.
    assertTrue(motor.httpGet("/app/jslet/demo/hello").contains("Hello from jslet /app/jslet/demo/hello,"));
    assertTrue(motor.httpGet("/app/api/z").contains("Hello from jslet /app/api, path_info=z,"));
  }

  @Test
  void unknownJsletGives404() throws Exception {
    String answer = motor.httpGet("/jslet/demo/nothere");
    // An unknown script name gives 404 with the requested path in the text.
    assertTrue(answer.startsWith("HTTP/1.1 404") && answer.contains("JavaScriptlet not found for: /jslet/demo/nothere"), answer);
  }

  @Test
  void mappedJsletWithoutScriptIsNamed() throws Exception {
    String answer = motor.httpGet("/app/gone/x");
    // The mapper matches, but its script is missing, so the message names prefix and script name
    // rather than the URL.
    assertTrue(answer.contains("JavaScriptlet not found: /demo/gone"), answer);
  }

  @Test
  void scriptErrorGives500WithLine() throws Exception {
    String answer = motor.httpGet("/jslet/demo/broken");
    assertTrue(answer.startsWith("HTTP/1.1 500") && answer.contains("Error in JavaScriptlet /demo/broken at line number: 2"), answer);
  }
}
