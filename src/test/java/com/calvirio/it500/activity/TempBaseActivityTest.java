/*
 * Checks rules in TempBaseActivity that need no running screen, on an instance made with new.
 * These are decoding a day's schedule string against the NtpClient clock, building the attribute
 * writes for an edited day from the schedule type, and splitting a temperature reading into the
 * text views the screens show.
 */
package com.calvirio.it500.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.ntp.NtpClient;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the thermostat screens rest on: schedule decoding, day writes, temperature display. */
@RunWith(RobolectricTestRunner.class)
public class TempBaseActivityTest {
	// 06:00/21.0 08:30/18.0 12:00/20.0 14:00/18.0 17:30/21.5 22:00/16.0, each number + '0'
	private static final String DAY = "60E08NB0<0D0>0B0ANE5F0@0";

	/**
	 * Only fields and methods that need no created activity are used, so a plain constructor call
	 * is enough.
	 */
	private final TempBaseActivity screen = new TempBaseActivity();

	/**
	 * Sets the static clock that picks the running program, then decodes the day fixture; hot
	 * water rooms use their own string.
	 */
	private void at(int hour, int minute) {
		NtpClient.hour = hour;
		NtpClient.minute = minute;
		screen.setTempTimesData(screen.roomType.equals("hw") ? "6080<0=0A0F0" : DAY);
	}

	@Test
	public void scheduleDecodesToTimesTemperaturesAndTheProgramRunningNow() {
		screen.roomType = "z1room";
		screen.hrType = "1";
		screen.tempUnit = "0";
		at(12, 0); // a program starting exactly now has not begun
		assertArrayEquals(new String[] {"06:00", "08:30", "12:00", "14:00", "17:30", "22:00"}, screen.times_show);
		assertArrayEquals(new String[] {"21.0", "18.0", "20.0", "18.0", "21.5", "16.0"}, screen.temperatures_show);
		// At 12:00 the running program is still the 08:30 one, at index 1.
		assertEquals(1, screen.currentProgramIndex);
		// One minute later, the 12:00 program at index 2 runs.
		at(12, 1);
		assertEquals(2, screen.currentProgramIndex);
		at(5, 59); // before the first program the last one of the day still runs
		assertEquals(5, screen.currentProgramIndex);

		// On the 12-hour clock, times drop the leading zero and times_show adds AM or PM. In
		// Fahrenheit, temperatures round to whole degrees: 21.5 C is 70.7 F, shown as 71, and 16.0
		// C is 60.8 F, shown as 61.
		screen.hrType = "0";
		screen.tempUnit = "1";
		at(23, 0);
		assertArrayEquals(new String[] {"6:00", "8:30", "12:00", "14:00", "17:30", "22:00"}, screen.times);
		assertArrayEquals(new String[] {"6:00AM", "8:30AM", "12:00PM", "2:00PM", "5:30PM", "10:00PM"}, screen.times_show);
		assertArrayEquals(new String[] {"70", "64", "68", "64", "71", "61"}, screen.temperatures_show);
		assertEquals(5, screen.currentProgramIndex);

		screen.roomType = "hw"; // two characters a time, no temperature
		screen.hrType = "1";
		// At 13:30 the 13:00 program, at index 3, runs.
		at(13, 30);
		assertArrayEquals(new String[] {"06:00", "08:00", "12:00", "13:00", "17:00", "22:00"}, screen.times_show);
		assertEquals(3, screen.currentProgramIndex);
	}

	@Test
	public void dayWritesFollowTheScheduleType() {
		// Stored values for A00 and A05 supply the untouched group when a 5-2 write must rewrite
		// it.
		Map<String, Object> stored = new Hashtable<String, Object>();
		stored.put("A00", new DeviceValue("A00", "MON:", "1"));
		stored.put("A05", new DeviceValue("A05", "SAT<", "1"));
		DeviceListActivity.deviceValueList = stored;
		screen.roomType = "z1room";

		screen.scheduleType = "0"; // All: the day goes to all seven days
		Hashtable<String, Object> all = screen.getProgramData("6<", 2, "A00");
		assertEquals(7, all.size());
		// Values are URL-encoded, so < becomes %3C.
		assertEquals("6%3C", all.get("A06"));

		screen.scheduleType = "1"; // 5-2: the edited group takes the value, the other is rewritten
		Hashtable<String, Object> weekend = screen.getProgramData("6<", 7, "A05");
		assertEquals("6%3C", weekend.get("A05"));
		assertEquals("6%3C", weekend.get("A06"));
		// The weekday group is rewritten from stored A00, whose MON: encodes to MON%3A; the map
		// again holds all seven days.
		assertEquals("MON%3A", weekend.get("A04"));
		assertEquals(7, weekend.size());
		Hashtable<String, Object> weekdays = screen.getProgramData("6<", 3, "A01");
		// Editing A01 sets A00 to A04, and the weekend takes the stored A05 value.
		assertEquals("6%3C", weekdays.get("A00"));
		assertEquals("6%3C", weekdays.get("A04"));
		assertEquals("SAT%3C", weekdays.get("A06"));

		screen.scheduleType = "2"; // Individual: only that day
		Hashtable<String, Object> one = screen.getProgramData("6<", 4, "A02");
		assertEquals(1, one.size());
		assertEquals("6%3C", one.get("A02"));
	}

	/**
	 * Detached views that receive the integer, decimal, dot and unit parts that displayTempAndUnit
	 * writes.
	 */
	private final TextView intPart = new TextView(RuntimeEnvironment.getApplication());
	private final TextView decPart = new TextView(RuntimeEnvironment.getApplication());
	private final TextView dot = new TextView(RuntimeEnvironment.getApplication());
	private final TextView unit = new TextView(RuntimeEnvironment.getApplication());

	/**
	 * Rebuilds the shown text: the decimal and unit join only when visible, so hidden parts drop
	 * out.
	 */
	private String shown(String temp, String tempUnit, String room) {
		screen.displayTempAndUnit(intPart, decPart, dot, unit, temp, tempUnit, room);
		return intPart.getText() + (decPart.getVisibility() == View.VISIBLE ? "." + decPart.getText() : "")
				+ (unit.getVisibility() == View.VISIBLE ? unit.getText() : "");
	}

	@Test
	public void roomTemperatureDisplay() {
		// Readings are hundredths of a degree, so 2150 is 21.5. 2130 shows 21.0 and 2180 shows
		// 22.0, so the decimal is snapped to .0 or .5 rather than cut off. In Fahrenheit, 21.5 C
		// shows 71. The last four readings show a word, with decimal and unit hidden.
		assertEquals("21.5°C", shown("2150", "0", "z1room"));
		assertEquals("21.0°C", shown("2130", "0", "z1room"));
		assertEquals("22.0°C", shown("2180", "0", "z1room"));
		assertEquals("9.5°C", shown("950", "0", "z1room"));
		assertEquals("0.0°C", shown("0", "0", "z1room"));
		assertEquals("71°F", shown("2150", "1", "z1room"));
		assertEquals("Err", shown("5000", "0", "z1room"));
		assertEquals("---", shown("6000", "0", "z2room"));
		assertEquals("LO", shown("7000", "1", "z1room"));
		assertEquals("HI", shown("8000", "0", "z2room"));
	}
}
