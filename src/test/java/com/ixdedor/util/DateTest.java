/*
 * Checks under Robolectric that Date reads the server's timestamp forms as UTC, writes them back
 * as UTC timestamps with milliseconds, and that setTime changes only the time of day.
 */
package com.ixdedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTest {

	/**
	 * clear() zeroes the milliseconds and every other field, so the instant is exact, and the
	 * month is given from 1, so m - 1 turns it into Calendar's month counted from 0.
	 */
	private static long utc(int y, int m, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		return c.getTimeInMillis();
	}

	@Test
	public void parsesTheServerFormsAsUtc() {
		long t = utc(2013, 5, 1, 17, 15, 30);
		assertEquals(t, new Date("2013-05-01T17:15:30").getTime());
		assertEquals(t, new Date("2013-05-01 17:15:30").getTime());
		// fraction cut, offset ignored
		assertEquals(t, new Date("2013-05-01T17:15:30.250").getTime());
		assertEquals(t, new Date("2013-05-01T17:15:30+02:00").getTime());
		assertEquals(utc(2013, 5, 1, 17, 15, 0), new Date("2013-05-01T17:15").getTime());

		Date day = new Date("2013-05-01");
		assertFalse(day.hasTime());
		assertEquals(utc(2013, 5, 1, 0, 0, 0), day.getTime());

		try {
			// Text that is not a date must throw a RuntimeException whose message names the input.
			new Date("not a date");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("not a date"));
		}
	}

	@Test
	public void formatsUtcTimestampsAndSetsTimeOfDay() {
		Date d = new Date("2013-05-01T07:05:09");
		assertEquals("2013-05-01 07:05:09.000", d.toTimestampMS());
		// A date without a time prints only the date, with no time or milliseconds.
		assertEquals("2013-05-01", new Date("2013-05-01").toTimestampMS());

		d.setTime("17:45:30");
		assertEquals("2013-05-01 17:45:30.000", d.toTimestampMS());
		// A one-digit hour and a missing seconds part are padded, so 8:30 prints as 08:30:00.000.
		d.setTime("8:30");
		assertEquals("2013-05-01 08:30:00.000", d.toTimestampMS());
	}
}
