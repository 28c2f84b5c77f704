/*
 * Runs in @Order sequence against one TestMotor started in @BeforeAll, and each test relies on the
 * state the previous one left. The first test checks that the example index page is served. Reload
 * through the admin port then switches the web port, and two failed reloads leave the running
 * config serving. The stop test must stay last, because no server answers after it.
 */
package com.nornevik.maplecat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;
import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the real MotorCore once on a copy of example/ with free ports, then reloads and stops it
 * through the NJP13 admin port with the packets LocalAdminClient sends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MotorCoreTest {
  /**
   * Static so that the ordered tests share the one running motor.
   */
  static TestMotor motor;

  @BeforeAll
  static void start() throws Exception {
    motor = new TestMotor(xml -> xml);
  }

  @Test
  @Order(1)
  void startServesTheExampleIndexPage() throws Exception {
    // The shutdown callback sets this field, so a non-null value means the motor stopped during
    // startup.
    assertNull(motor.shutdownContext, "startup failed");
    String response = motor.httpGet("/index.html");
    assertTrue(response.startsWith("HTTP/1."), response);
    assertTrue(response.contains("It works"), response);
  }

  @Test
  @Order(2)
  void reloadAppliesAnEditedMotorXml() throws Exception {
    int oldWebPort = motor.webPort;
    int newWebPort = TestMotor.freePort();
    // Only the web port changes, so the admin port still reaches the motor.
    motor.writeMotorXml(newWebPort, xml -> xml);

    assertEquals("Server has reloaded.", motor.admin(Njp13CommonRequestFactory.RELOAD));

    // The field is updated only after the reload, so httpGet now targets the new port.
    motor.webPort = newWebPort;
    assertTrue(motor.httpGet("/index.html").contains("It works"));
    // The old listener is closed, so a connection to it is refused.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", oldWebPort).close());
  }

  @Test
  @Order(3)
  void failedReloadKeepsTheRunningConfig() throws Exception {
    Path motorXml = motor.appHome.resolve("conf/motor.xml");
    String good = new String(Files.readAllBytes(motorXml), StandardCharsets.UTF_8);
    // An unknown attribute on Weppli makes the reload fail.
    Files.write(motorXml, good.replace("<Weppli ", "<Weppli no_such_attr=\"x\" ").getBytes(StandardCharsets.UTF_8));

    assertTrue(motor.admin(Njp13CommonRequestFactory.RELOAD).startsWith("Reload failed: "));
    assertTrue(motor.httpGet("/index.html").contains("It works"));

    // A WebConnector port that something else holds is refused, and the running port keeps serving.
    try (ServerSocket taken = new ServerSocket(TestMotor.freePort())) {
      motor.writeMotorXml(taken.getLocalPort(), xml -> xml);
      assertTrue(motor.admin(Njp13CommonRequestFactory.RELOAD).startsWith("Reload failed: "));
      assertTrue(motor.httpGet("/index.html").contains("It works"));
    }
    // The restored text carries the web port from the reload test, which motor.webPort still
    // holds.
    Files.write(motorXml, good.getBytes(StandardCharsets.UTF_8));
    assertEquals("Server has reloaded.", motor.admin(Njp13CommonRequestFactory.RELOAD));
    assertTrue(motor.httpGet("/index.html").contains("It works"));
  }

  @Test
  @Order(4)
  void stopAnswersThenShutsDownWithStatusZero() throws Exception {
    assertNull(motor.shutdownContext);
    assertEquals("Server has shutdown.", motor.admin(Njp13CommonRequestFactory.SHUTDOWN));
    // Shutdown finishes after the answer is sent, so the callback is polled for up to 100 × 50 ms
    // = 5 s.
    for (int i = 0; i < 100 && motor.shutdownContext == null; i++) Thread.sleep(50);
    assertEquals("0", motor.shutdownContext.getAttr("exit_status"));
  }
}
