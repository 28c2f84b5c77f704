package com.nornevik.maplecat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;
import com.nornevik.maplecat.njp.Njp13Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import jp.nihonsoft.util.AttrContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the real MotorCore once (the privilege key can be claimed only once per JVM) on a copy
 * of example/ with free ports, then reloads and stops it through the NJP13 admin port with the
 * packets LocalAdminClient sends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MotorCoreTest {
  @TempDir
  static Path appHome;
  static int webPort;
  static int adminPort;
  static volatile AttrContext shutdownContext = null;
  static volatile boolean fg_startup_failed = false;

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static void writeMotorXml(int web_port) throws IOException {
    Path motorXml = appHome.resolve("conf/motor.xml");
    String xml = new String(Files.readAllBytes(Paths.get("example/conf/motor.xml")), StandardCharsets.UTF_8)
        .replace("server_port=\"8080\"", "server_port=\"" + web_port + "\"")
        .replace("server_port=\"9009\"", "server_port=\"" + adminPort + "\"");
    Files.write(motorXml, xml.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void start() throws Exception {
    Path example = Paths.get("example");
    try (Stream<Path> paths = Files.walk(example)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = appHome.resolve(example.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
    webPort = freePort();
    adminPort = freePort();
    writeMotorXml(webPort);

    AttrContext ctx = new AttrContext();
    ctx.setAttr("app_home", appHome.toRealPath().toString() + "/");
    new MotorCore(ctx, eventContext -> {
      if (!"0".equals(eventContext.getAttr("exit_status"))) fg_startup_failed = true;
      shutdownContext = eventContext;
    });
  }

  static String admin(int request_code) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", adminPort)) {
      socket.setSoTimeout(30000);
      Njp13Packet packet = new Njp13CommonRequestFactory().createRequest(request_code).nextPacket();
      OutputStream out = socket.getOutputStream();
      out.write(packet.getByteBuffer(), 0, packet.getPacket_data_length());
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      int len;
      while ((len = in.read(buf)) != -1) response.write(buf, 0, len);
      return response.toString("UTF-8");
    }
  }

  static String httpGet(int port, String path) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.setSoTimeout(30000);
      socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  @Order(1)
  void startServesTheExampleIndexPage() throws Exception {
    assertTrue(!fg_startup_failed && shutdownContext == null, "startup failed");
    String response = httpGet(webPort, "/index.html");
    assertTrue(response.startsWith("HTTP/1."), response);
    assertTrue(response.contains("It works"), response);
  }

  @Test
  @Order(2)
  void reloadAppliesAnEditedMotorXml() throws Exception {
    int newWebPort = freePort();
    writeMotorXml(newWebPort);

    assertEquals("Server has reloaded.", admin(Njp13CommonRequestFactory.RELOAD));

    assertTrue(httpGet(newWebPort, "/index.html").contains("It works"));
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", webPort).close());
    webPort = newWebPort;
  }

  @Test
  @Order(3)
  void failedReloadKeepsTheRunningConfig() throws Exception {
    Path motorXml = appHome.resolve("conf/motor.xml");
    String good = new String(Files.readAllBytes(motorXml), StandardCharsets.UTF_8);
    Files.write(motorXml, good.replace("<Weppli ", "<Weppli no_such_attr=\"x\" ").getBytes(StandardCharsets.UTF_8));

    assertTrue(admin(Njp13CommonRequestFactory.RELOAD).startsWith("Reload failed: "));
    assertTrue(httpGet(webPort, "/index.html").contains("It works"));
    Files.write(motorXml, good.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  @Order(4)
  void stopAnswersThenShutsDownWithStatusZero() throws Exception {
    assertNull(shutdownContext);
    assertEquals("Server has shutdown.", admin(Njp13CommonRequestFactory.SHUTDOWN));
    for (int i = 0; i < 100 && shutdownContext == null; i++) Thread.sleep(50);
    assertEquals("0", shutdownContext.getAttr("exit_status"));
  }
}
