/*
 * Drives the weekly schedule editor end to end against the simulated cloud in the inherited cloud
 * field. It opens the current-temperature screen, follows its weekly-detail button into
 * CurrentTempSet, switches the schedule type between 5/2, all days and individual, and edits one
 * slot through TempSet. Each type change is checked only after the screen has re-read its values.
 * Day programs sit in attributes A00 to A06 and the type in A86.
 */
package com.calvirio.it500.activity.currenttempset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.tempset.TempSet;

import kankan.wheel.widget.WheelView;

import org.junit.Test;

import standin.CloudServer;

public class CurrentTempSetTest extends ThermostatTestBase {
	/**
	 * Six slots of time/temperature; CloudServer.schedule turns this form into the stored value,
	 * and slot 1's time 06:00 and slot 6's 16.0 tell this program apart on screen.
	 */
	private static final String WEEKDAY = "06:00/21.0 08:30/18.0 12:00/20.0 14:00/18.0 17:30/21.5 22:00/16.0";
	private static final String SATURDAY = "07:30/21.0 10:00/21.0 12:00/21.0 14:00/21.0 18:00/21.5 23:00/16.0";

	/**
	 * Returns once a getDeviceValueList request beyond those counted before the click arrives;
	 * counting after the click could include a re-read that had already happened, and the wait
	 * would not end.
	 */
	private void clickAndReread(Activity a, int id) throws Exception {
		final int reads = cloud.requestCount("getDeviceValueList");
		click(a, id);
		waitFor(() -> cloud.requestCount("getDeviceValueList") > reads);
		settle(500);
	}

	/**
	 * Reads day d's program from attribute A0 plus the digit, so d must be 0 to 6; 5 is Saturday
	 * and 6 Sunday.
	 */
	private String day(int d) {
		return cloud.attribute("10001", "A0" + d);
	}

	@Test
	public void weeklyDetailRewritesTheWeekAndSavesAnEditedDay() throws Exception {
		week("10001", "A", WEEKDAY);
		// Saturday gets its own program so switching days on screen shows a difference.
		cloud.setAttribute("10001", "A05", CloudServer.schedule(SATURDAY));
		final CurrentTemp ct = open("10001", CurrentTemp.class);
		// A set wheel adapter shows the screen has loaded the device's values before its button is
		// pressed.
		waitFor(() -> ((WheelView) ct.findViewById(R.id.wheel_time)).getViewAdapter() != null);
		click(ct, R.id.btn_weekly_detail);
		final CurrentTempSet set = follow(ct, CurrentTempSet.class);
		settle(500);

		click(set, R.id.btn_saturday);
		waitFor(() -> "07:30".equals(text(set, R.id.view_time1)) && "21.5".equals(text(set, R.id.view_temp5)));
		click(set, R.id.btn_monday);
		waitFor(() -> "06:00".equals(text(set, R.id.view_time1)) && "16.0".equals(text(set, R.id.view_temp6)));

		String weekday = CloudServer.schedule(WEEKDAY), saturday = CloudServer.schedule(SATURDAY);
		// 5/2 stores type 1 and copies Saturday's program onto Sunday while Friday keeps the
		// weekday one.
		clickAndReread(set, R.id.btn_5_2);
		assertEquals("1", cloud.attribute("10001", "A86"));
		assertEquals(saturday, day(6)); // Sunday takes Saturday's programs
		assertEquals(weekday, day(4));
		// All days stores type 0 and gives each of the seven days the weekday program, Saturday
		// included.
		clickAndReread(set, R.id.btn_all);
		assertEquals("0", cloud.attribute("10001", "A86"));
		for (int d = 0; d < 7; d++) {
			assertEquals(weekday, day(d));
		}
		clickAndReread(set, R.id.btn_individual);
		assertEquals("2", cloud.attribute("10001", "A86"));

		click(set, R.id.btn_saturday);
		waitFor(() -> "08:30".equals(text(set, R.id.view_time2)));
		// Saturday's slot 2 now shows 08:30; setting the minute wheel to item 1 turns it into the
		// 08:10 checked below.
		click(set, R.id.layout_num2);
		TempSet edit = follow(set, TempSet.class);
		((WheelView) edit.findViewById(R.id.wheel_min)).setCurrentItem(1);
		click(edit, R.id.btn_set);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Robolectric does not deliver a finished activity's result, so the result intent is
		// handed back to the weekly screen by hand.
		shadowOf(set).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitFor(() -> "08:10".equals(text(set, R.id.view_time2)));

		// Done saves the edited Saturday with 08:10, leaves Friday as it was, and returns an
		// intent that must still build a loading CurrentTemp.
		click(set, R.id.btn_done);
		Intent back = next(set, CurrentTemp.class);
		assertEquals(CloudServer.schedule(WEEKDAY.replace("08:30", "08:10")), day(5));
		assertEquals(weekday, day(4));
		final CurrentTemp shown = build(CurrentTemp.class, back);
		waitFor(() -> ((WheelView) shown.findViewById(R.id.wheel_time)).getViewAdapter() != null);
	}
}
