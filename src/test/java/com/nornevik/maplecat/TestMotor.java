package com.nornevik.maplecat;

import com.nornevik.maplecat.core.MotorCore;
import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;
import com.nornevik.maplecat.njp.Njp13Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import jp.nihonsoft.util.AttrContext;

/**
 * Test helper: starts the real MotorCore on a temporary copy of example/ with free ports (one a
 * JVM: the privilege key can be claimed once), and talks to it over HTTP and the admin port.
 */
public class TestMotor
{
	public final Path appHome;
	public int webPort;
	public final int adminPort;
	public volatile AttrContext shutdownContext = null;

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Copies example/ and starts a motor; motorXmlEdit may change the copied motor.xml. */
	public TestMotor(UnaryOperator<String> motorXmlEdit) throws Exception
	{
		appHome = copyExample();
		webPort = freePort();
		adminPort = freePort();
		writeMotorXml(webPort, motorXmlEdit);

		AttrContext ctx = new AttrContext();
		ctx.setAttr("app_home", appHome.toRealPath().toString() + "/");
		new MotorCore(ctx, eventContext -> shutdownContext = eventContext);
	}

	/** Copies example/ into a new temporary directory (for tests that start a server another way). */
	public static Path copyExample() throws IOException
	{
		Path copy = Files.createTempDirectory("motor");
		Path example = Paths.get("example");
		try (Stream<Path> paths = Files.walk(example))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Path target = copy.resolve(example.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
		return copy;
	}

	public void writeMotorXml(int web_port, UnaryOperator<String> motorXmlEdit) throws IOException
	{
		String xml = new String(Files.readAllBytes(Paths.get("example/conf/motor.xml")), StandardCharsets.UTF_8)
			.replace("server_port=\"8080\"", "server_port=\"" + web_port + "\"")
			.replace("server_port=\"9009\"", "server_port=\"" + adminPort + "\"");
		Files.write(appHome.resolve("conf/motor.xml"), motorXmlEdit.apply(xml).getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a raw request and reads the whole answer (the request should ask to close). */
	public String http(String rawRequest) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", webPort))
		{
			socket.setSoTimeout(30000);
			socket.getOutputStream().write(rawRequest.getBytes(StandardCharsets.ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public String httpGet(String path) throws IOException
	{
		return http("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n");
	}

	/** Sends LocalAdminClient's packet for request_code and returns the answer text. */
	public String admin(int request_code) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", adminPort))
		{
			socket.setSoTimeout(30000);
			Njp13Packet packet = new Njp13CommonRequestFactory().createRequest(request_code).nextPacket();
			OutputStream out = socket.getOutputStream();
			out.write(packet.getByteBuffer(), 0, packet.getPacket_data_length());
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			in.transferTo(response);
			return response.toString("UTF-8");
		}
	}
}
