/*
 * Drives the CurrentTemp screen from login through the test cloud server. It covers the room
 * temperature and status marks, the three linked wheels of today's programs, setpoint editing with
 * the arrows and set, the mode buttons, and editing one program through TempSet. Server attributes
 * are set before the screen opens, so its first read carries them. Assertions run the main looper
 * until replies and their follow-up requests have been handled.
 */
package com.calvirio.it500.activity.currenttemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.tempset.TempSet;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;

import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

public class CurrentTempTest extends ThermostatTestBase {
	/**
	 * Written to every day of zone A, so today's programs are known whatever the weekday; STARTS
	 * holds its start times.
	 */
	private static final String DAY = "06:00/21.0 08:30/18.0 12:00/20.0 14:00/18.0 17:30/21.5 22:00/16.0";
	private static final String[] STARTS = {"06:00", "08:30", "12:00", "14:00", "17:30", "22:00"};

	private WheelView program, time, temp;

	/**
	 * Opens device 10001, then waits until the time and temperature wheels have adapters, since
	 * they are filled after the screen opens.
	 */
	private CurrentTemp openLivingRoom() throws Exception {
		week("10001", "A", DAY);
		final CurrentTemp ct = open("10001", CurrentTemp.class);
		program = (WheelView) ct.findViewById(R.id.wheel_program);
		time = (WheelView) ct.findViewById(R.id.wheel_time);
		temp = (WheelView) ct.findViewById(R.id.wheel_temperature);
		waitFor(() -> temp.getViewAdapter() != null && time.getViewAdapter() != null);
		return ct;
	}

	/**
	 * A row counts as lit when its background is anything other than a plain ColorDrawable.
	 */
	private static boolean lit(WheelView wheel, int index) {
		return !(wheel.getViewAdapter().getItem(index, null, wheel).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void showsRoomTemperatureMarksAndTodaysProgramsOnLinkedWheels() throws Exception {
		cloud.setAttribute("10001", "A90", "1"); // frost protection active
		cloud.setAttribute("10001", "S10", "1"); // holiday set ahead
		cloud.setAttribute("10001", "S11", "203012201000");
		cloud.setAttribute("10001", "S12", "203101051800");
		CurrentTemp ct = openLivingRoom();
		// The 21.5 reading is split into integer and decimal views, in a typeface other than the
		// default.
		assertEquals("21", text(ct, R.id.txt_temp_int));
		assertEquals("5", text(ct, R.id.txt_temp_dec));
		assertEquals("°C", text(ct, R.id.txt_temp_unit));
		assertNotEquals(new TextView(ct).getTypeface(), ((TextView) ct.findViewById(R.id.txt_temp_int)).getTypeface());
		assertEquals(ct.getString(R.string.H_AUTO), text(ct, R.id.tv_heating_status));
		assertTrue(shown(ct, R.id.image_frost));
		assertTrue(shown(ct, R.id.image_temp_status));

		int now = currentProgram(STARTS);
		for (int i = 0; i < 6; i++) {
			assertEquals(String.valueOf(i + 1), item(program, i));
			assertEquals(STARTS[i], item(time, i));
			// Only the running program's time row is lit, and all three wheels start on it.
			assertEquals(i == now, lit(time, i));
		}
		assertEquals("20.0", item(temp, 2));
		assertEquals(now, program.getCurrentItem());
		assertEquals(now, time.getCurrentItem());
		assertEquals(now, temp.getCurrentItem());

		// Dragging down one row moves back one program, so from the first program the drag goes
		// the other way. All three wheels must follow the time wheel.
		int rows = now > 0 ? 1 : -1;
		touch(time, 0, rows);
		settle(500);
		assertEquals(now - rows, time.getCurrentItem());
		assertEquals(now - rows, program.getCurrentItem());
		assertEquals(now - rows, temp.getCurrentItem());
	}

	@Test
	public void arrowsEditTheSetpointAndSetSendsItWithManualMode() throws Exception {
		final CurrentTemp ct = openLivingRoom();
		click(ct, R.id.btn_set_up);
		assertEquals("21", text(ct, R.id.txt_temp_int)); // first press shows the setpoint 21.0
		assertEquals("0", text(ct, R.id.txt_temp_dec));
		assertEquals(ct.getString(R.string.set_temperature), text(ct, R.id.image_set_temperature));
		assertFalse(shown(ct, R.id.btn_set));
		// Forty steps of 0.5 down from 21.0 would pass 5.0, so the setpoint stops at 5.0.
		for (int i = 0; i < 40; i++) {
			click(ct, R.id.btn_set_down);
		}
		assertEquals("5", text(ct, R.id.txt_temp_int));
		assertEquals("0", text(ct, R.id.txt_temp_dec));
		click(ct, R.id.btn_set_up);
		assertEquals("5", text(ct, R.id.txt_temp_dec));
		assertTrue(shown(ct, R.id.btn_set));
		Thread.sleep(300); // a finger's pause: the edit's countdown runs on its own thread
		click(ct, R.id.btn_set);

		final int now = currentProgram(STARTS);
		waitFor(() -> "5.5".equals(item(temp, now)) && ct.getString(R.string.H_H).equals(text(ct, R.id.tv_heating_status))
				&& !shown(ct, R.id.btn_set));
		// Set sends the setpoint in hundredths, 5.5 as 0550, with A88 set to 1 in the same
		// request. The running program's wheel row then shows and lights 5.5.
		Map<String, String> sent = cloud.lastParams("setMultiDeviceAttributes2");
		assertEquals("A85", sent.get("name1"));
		assertEquals("0550", sent.get("value1"));
		assertEquals("A88", sent.get("name2"));
		assertEquals("1", sent.get("value2"));
		assertTrue(lit(temp, now));
		assertEquals("21", text(ct, R.id.txt_temp_int)); // back to the room temperature
		assertEquals("5", text(ct, R.id.txt_temp_dec));

		// The first press shows the stored setpoint 5.5, and the second raises it to 6.0.
		click(ct, R.id.btn_set_up);
		click(ct, R.id.btn_set_up);
		assertEquals("6", text(ct, R.id.txt_temp_int));
		waitFor(() -> "21".equals(text(ct, R.id.txt_temp_int))); // ten idle seconds drop the edit
		assertFalse(shown(ct, R.id.btn_set));
		assertEquals(ct.getString(R.string.current_temperature), text(ct, R.id.image_set_temperature));
		// The dropped edit sent nothing, so the only request is the earlier set.
		assertEquals(1, cloud.requestCount("setMultiDeviceAttributes2"));
	}

	@Test
	public void fahrenheitSetpointMovesInWholeDegreesDownToFortyOne() throws Exception {
		// Device 10002 opens a zone chooser first; its zone 1 reads 71 in Fahrenheit.
		ZoneActivity zones = open("10002", ZoneActivity.class);
		click(zones, R.id.layout_zone1);
		final CurrentTemp ct = follow(zones, CurrentTemp.class);
		waitFor(() -> "71".equals(text(ct, R.id.txt_temp_int)));
		click(ct, R.id.btn_set_up);
		assertEquals("70", text(ct, R.id.txt_temp_int)); // 21.0 C
		click(ct, R.id.btn_set_up);
		assertEquals("71", text(ct, R.id.txt_temp_int));
		// Forty presses down go past the floor of 41 F, which is 5.0 C and is stored as 0500.
		for (int i = 0; i < 40; i++) {
			click(ct, R.id.btn_set_down);
		}
		assertEquals("41", text(ct, R.id.txt_temp_int));
		click(ct, R.id.btn_set);
		waitFor(() -> "0500".equals(cloud.attribute("10002", "A85")));
	}

	@Test
	public void offEnergySavingAndAutoShowTheirStateOnceAnswered() throws Exception {
		// An S01 of 1 shows the energy save button with the H_H status; pressing it writes S01 as
		// 0 and hides the button.
		cloud.setAttribute("10001", "S01", "1");
		final CurrentTemp ct = openLivingRoom();
		assertTrue(shown(ct, R.id.btn_energy_save));
		assertEquals(ct.getString(R.string.H_H), text(ct, R.id.tv_heating_status));
		click(ct, R.id.btn_energy_save);
		waitFor(() -> ct.findViewById(R.id.btn_energy_save).getVisibility() == View.GONE
				&& ct.getString(R.string.H_AUTO).equals(text(ct, R.id.tv_heating_status)));
		assertEquals("0", cloud.attribute("10001", "S01"));

		// Off writes A89 as 1 and marks its button with off_select.
		click(ct, R.id.btn_off);
		waitFor(() -> ct.getString(R.string.H_OFF).equals(text(ct, R.id.tv_heating_status)));
		assertEquals("1", cloud.attribute("10001", "A89"));
		assertEquals(R.drawable.off_select, shadowOf(ct.findViewById(R.id.btn_off).getBackground()).getCreatedFromResId());

		// Auto clears A88, A89 and S01 in one request, in that order.
		click(ct, R.id.btn_auto);
		waitFor(() -> ct.getString(R.string.H_AUTO).equals(text(ct, R.id.tv_heating_status)));
		Map<String, String> sent = cloud.lastParams("setMultiDeviceAttributes2");
		assertEquals("A88=0 A89=0 S01=0", sent.get("name1") + "=" + sent.get("value1") + " " + sent.get("name2") + "="
				+ sent.get("value2") + " " + sent.get("name3") + "=" + sent.get("value3"));
		assertEquals(R.drawable.auto_select, shadowOf(ct.findViewById(R.id.btn_auto).getBackground()).getCreatedFromResId());
	}

	@Test
	public void wheelTapEditsThatProgramAndSetSavesTheDay() throws Exception {
		CurrentTemp ct = openLivingRoom();
		int now = program.getCurrentItem();
		// k is the program before the running one, or 1 when the first program runs. A tap at
		// offset k - now from the centre row opens TempSet on program k.
		int k = now > 0 ? now - 1 : 1;
		touch(program, k - now, 0);
		final TempSet edit = follow(ct, TempSet.class);
		// The label is the program string, two spaces and the 1-based program number.
		assertEquals(ct.getString(R.string.program) + "  " + (k + 1), text(edit, R.id.tv_program));
		WheelView hour = (WheelView) edit.findViewById(R.id.wheel_hour);
		WheelView min = (WheelView) edit.findViewById(R.id.wheel_min);
		WheelView deg = (WheelView) edit.findViewById(R.id.wheel_temperature);
		assertEquals(STARTS[k].substring(0, 2), item(hour, hour.getCurrentItem()));
		assertEquals(STARTS[k].substring(3), item(min, min.getCurrentItem()));
		String[] programs = DAY.split(" ");
		assertEquals(programs[k].substring(6), item(deg, deg.getCurrentItem()));

		// Minute row 1 is 10, and one temperature step adds 0.5, as the expected schedule below
		// encodes.
		min.setCurrentItem(1);
		deg.setCurrentItem(deg.getCurrentItem() + 1);
		// a refused save says so and leaves the edit open
		String token = Msg.securityToken;
		// An expired securityToken makes the server refuse the save.
		Msg.securityToken = "expired";
		click(edit, R.id.btn_set);
		waitFor(() -> ct.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		Msg.securityToken = token;
		click(edit, R.id.btn_set);
		waitFor(edit::isFinishing);

		// The day attribute is A0 followed by (dayofWeek + 5) mod 7, so a dayofWeek of 2 gives A00
		// and 1 gives A06.
		String day = "A0" + (NtpClient.dayofWeek + 5) % 7;
		double t = Double.parseDouble(programs[k].substring(6)) + 0.5;
		programs[k] = STARTS[k].substring(0, 3) + "10/" + t;
		assertEquals(CloudServer.schedule(String.join(" ", programs)), cloud.attribute("10001", day));
		// Only that day goes out, with no second name in the request.
		assertEquals(day, cloud.lastParams("setMultiDeviceAttributes2").get("name1"));
		assertEquals(null, cloud.lastParams("setMultiDeviceAttributes2").get("name2"));
	}
}
