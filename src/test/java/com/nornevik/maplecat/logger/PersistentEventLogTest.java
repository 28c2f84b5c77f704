package com.nornevik.maplecat.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * weppliContext.log in a page writes to the event log that &lt;MotorLogger&gt; opened under APP_HOME.
 */
class PersistentEventLogTest
{
	@Test
	void aPageLogsToTheEventLogFile() throws Exception
	{
		TestMotor motor = new TestMotor(xml -> xml);

		assertTrue(motor.httpGet("/cron/heartbeat.nsp").startsWith("HTTP/1.1 200"));
		String log = Files.readString(motor.appHome.resolve("logs/persistant_event_log.log"));
		assertTrue(log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ncron heartbeat ran /cron/heartbeat.nsp\\R"), log);
	}
}
