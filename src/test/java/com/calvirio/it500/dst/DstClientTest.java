/*
 * DstClient.setDstTime on a half-past-ten calendar advances the static DstClient.hour by one in
 * July but leaves February's hour alone, within the same year.
 */
package com.calvirio.it500.dst;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DstClientTest {

	private static int hourAfterDst(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, 30, 0);
		DstClient.setDstTime(calendar, true);
		return DstClient.hour;
	}

	@Test
	public void summerTimeFollowsTheYearOfTheDate() {
		assertEquals(11, hourAfterDst(2026, Calendar.JULY, 15, 10));
		assertEquals(10, hourAfterDst(2026, Calendar.FEBRUARY, 15, 10));
	}
}
