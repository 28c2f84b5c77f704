/*
 * Tests NCronWorker's schedule matching. workerWith configures a worker from name/value pairs laid
 * over defaults that leave all five time fields empty, and at turns a local date and time into
 * epoch milliseconds for isScheduledAt.
 */
package com.nornevik.maplecat.ncron;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigRtException;

import org.junit.jupiter.api.Test;

class NCronWorkerTest
{
	/**
	 * Each time field is first set empty so it exists; the pairs then overwrite. An odd number of
	 * arguments would index past the array.
	 */
	private static NCronWorker workerWith(String... name_value_pairs)
	{
		StrAttrContext attrs = new StrAttrContext();
		attrs.setAttr("idt_name", "nightly");
		attrs.setAttr("nsp_context_uri_path", "/batch/job.nsp");
		for (String name : new String[] {"minute", "hour", "day_of_month", "month", "day_of_week"})
		{
			attrs.setAttr(name, "");
		}
		for (int i = 0; i < name_value_pairs.length; i += 2)
		{
			attrs.setAttr(name_value_pairs[i], name_value_pairs[i + 1]);
		}
		NCronWorker worker = new NCronWorker();
		worker.configure(attrs);
		return worker;
	}

	/** Local time; 2026-12-14 is a Monday. */
	private static long at(int month, int day, int hour, int minute)
	{
		// GregorianCalendar months count from 0, hence month - 1; seconds are 0.
		return new GregorianCalendar(2026, month - 1, day, hour, minute).getTimeInMillis();
	}

	@Test
	void matchesOnlyWhenEveryFieldMatches()
	{
		// The minute list "0, 30" is written with a space after the comma.
		NCronWorker worker = workerWith("minute", "0, 30", "hour", "3", "day_of_month", "14", "month", "12", "day_of_week", "1");

		// All five fields hold for 3:30 on Monday 12-14. The next cases fail on the minute (3:15),
		// the hour (4:00) and the month (November).
		assertTrue(worker.isScheduledAt(at(12, 14, 3, 30)));
		assertFalse(worker.isScheduledAt(at(12, 14, 3, 15)));
		assertFalse(worker.isScheduledAt(at(12, 14, 4, 0)));
		assertFalse(worker.isScheduledAt(at(11, 14, 3, 0)));
	}

	@Test
	void emptyFieldsMatchAnyTime()
	{
		// Only the minute is set, so any date and hour with minute 5 matches.
		NCronWorker worker = workerWith("minute", "5");

		assertTrue(worker.isScheduledAt(at(2, 28, 23, 5)));
		assertTrue(worker.isScheduledAt(at(7, 1, 0, 5)));
	}

	@Test
	void dayOfWeekCountsFromSunday()
	{
		// 0 is Sunday: 12-13 is the day before Monday 12-14, so it matches and the 14th does not.
		NCronWorker worker = workerWith("day_of_week", "0");

		assertTrue(worker.isScheduledAt(at(12, 13, 12, 0)));
		assertFalse(worker.isScheduledAt(at(12, 14, 12, 0)));
	}

	@Test
	void badValueIsConfigError()
	{
		// A non-numeric hour is rejected already in configure, as a ConfigRtException.
		assertThrows(ConfigRtException.class, () -> workerWith("hour", "3am"));
	}
}
