package com.nornevik.maplecat.ncron;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevik.maplecat.TestMotor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The example's NCron, set to run every minute, runs its page without a client. The motor's
 * per-minute event comes a minute after start, so this test takes about that long.
 */
class NCronPageRunTest
{
	@Test
	void runsThePageOnTheMinuteEvent() throws Exception
	{
		TestMotor motor = new TestMotor(xml -> xml.replace("nsp_context_uri_path=\"/cron/heartbeat.nsp\" minute=\"0\"",
			"nsp_context_uri_path=\"/cron/heartbeat.nsp\""));
		Path log = motor.appHome.resolve("logs/persistant_event_log.log");

		long deadline = System.currentTimeMillis() + 90000;
		while (!Files.readString(log).contains("ncron heartbeat ran /cron/heartbeat.nsp") && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(500);
		}
		assertTrue(Files.readString(log).contains("ncron heartbeat ran /cron/heartbeat.nsp"));
	}
}
