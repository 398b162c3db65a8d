/*
 * Tests device 10003's hot water screen, reached from its zone screen. Mode and boost buttons
 * write C42 and C43, and the buttons change once the device answers; the schedule wheels list
 * today's on and off slots and open TempSet or CurrentTempSet. The private getHwSchedule picks the
 * day attribute by schedule type, and is called by reflection on an activity built but not
 * created, fed through DeviceListActivity.deviceValueList and NtpClient.dayofWeek. text and
 * itemText flatten wheel items into plain strings.
 */
package com.calvirio.it500.activity.hotwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.currenttempset.CurrentTempSet;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.tempset.TempSet;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.ntp.NtpClient;

import java.lang.reflect.Method;
import java.util.Hashtable;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HotWaterActivityTest extends ThermostatTestBase {

	private HotWaterActivity openHotWater() throws Exception {
		ZoneActivity zone = open("10003", ZoneActivity.class);
		click(zone, R.id.layout_water);
		final HotWaterActivity hw = follow(zone, HotWaterActivity.class);
		// The auto button turning green shows the screen has loaded the device's values.
		waitFor(() -> background(hw, R.id.btn_select_auto) == R.drawable.auto_green);
		return hw;
	}

	@Test
	public void modesAndBoostAreSentAndShownAsTheDeviceAnswers() throws Exception {
		final HotWaterActivity hw = openHotWater();
		// Once writes C42 1; its button turns green only after the reply, and auto loses its
		// green.
		click(hw, R.id.btn_select_once);
		waitFor(() -> background(hw, R.id.btn_select_once) == R.drawable.once_green);
		assertEquals("1", cloud.attribute("10003", "C42"));
		assertEquals(R.drawable.auto, background(hw, R.id.btn_select_auto));

		((WheelView) hw.findViewById(R.id.wheel_boost)).setCurrentItem(3);
		assertEquals(View.VISIBLE, hw.findViewById(R.id.btn_boost_done).getVisibility());
		click(hw, R.id.btn_boost_done);
		waitFor(() -> hw.findViewById(R.id.btn_boost_cancel).getVisibility() == View.VISIBLE);
		assertEquals("3", cloud.attribute("10003", "C43"));
		assertEquals(hw.getString(R.string.S_BOOST), text(hw.findViewById(R.id.image_is_on_off)));
		assertEquals(View.GONE, hw.findViewById(R.id.btn_boost_done).getVisibility());

		// Cancel sends C43 0 and returns the wheel to item 0.
		click(hw, R.id.btn_boost_cancel);
		waitFor(() -> hw.findViewById(R.id.btn_boost_cancel).getVisibility() == View.INVISIBLE);
		assertEquals("0", cloud.attribute("10003", "C43"));
		assertEquals(0, ((WheelView) hw.findViewById(R.id.wheel_boost)).getCurrentItem());
	}

	@Test
	public void scheduleShowsTodaysSlotsAndOpensTheEditors() throws Exception {
		HotWaterActivity hw = openHotWater();
		WheelView program = (WheelView) hw.findViewById(R.id.wheel_program);
		WheelView time = (WheelView) hw.findViewById(R.id.wheel_time);
		WheelView onOff = (WheelView) hw.findViewById(R.id.wheel_on_off);
		String[] shown = new String[6];
		// Each row joins program number, time and on/off text, such as 1 6:00AM ON for row 0.
		for (int i = 0; i < 6; i++) {
			shown[i] = itemText(program, i) + " " + itemText(time, i) + " " + itemText(onOff, i);
		}
		// 10003: 12 h, all days alike (Monday's C00)
		assertEquals("[1 6:00AM ON, 1 8:00AM OFF, 2 12:00PM ON, 2 1:00PM OFF, 3 5:00PM ON, 3 10:00PM OFF]",
				java.util.Arrays.toString(shown));

		// The three wheels stay on the same slot; tapping time opens TempSet for that slot of C00,
		// ON for even indexes and OFF for odd, as the list alternates.
		int current = time.getCurrentItem();
		assertEquals(current, program.getCurrentItem());
		assertEquals(current, onOff.getCurrentItem());
		tap(time);
		Intent edit = shadowOf(hw).getNextStartedActivity();
		assertEquals(TempSet.class.getName(), edit.getComponent().getClassName());
		assertEquals("C00", edit.getStringExtra("msg"));
		assertEquals("hw", edit.getStringExtra("roomType"));
		assertEquals(current, edit.getIntExtra("index", -1));
		assertEquals(current % 2 == 0 ? "ON" : "OFF", edit.getStringArrayExtra("temperature")[0]);

		click(hw, R.id.btn_weekly_detail);
		Intent weekly = shadowOf(hw).getNextStartedActivity();
		assertEquals(CurrentTempSet.class.getName(), weekly.getComponent().getClassName());
		assertEquals("hw", weekly.getStringExtra("roomType"));
		// Weekly detail passes schedule type 0 and opens exactly one screen.
		assertEquals("0", weekly.getStringExtra("sType"));
		assertNull(shadowOf(hw).getNextStartedActivity());
	}

	@Test
	public void hwScheduleIsReadFromTheDayTheScheduleTypeKeepsItIn() throws Exception {
		NtpClient.stopAddTime();
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		String[] days = { "C06", "C00", "C01", "C02", "C03", "C04", "C05" }; // Sunday first
		for (String name : days) {
			values.put(name, new DeviceValue(name, "v" + name, "1"));
		}
		DeviceListActivity.deviceValueList = values;
		// Only built, not created, so getHwSchedule runs without the screen's loading.
		HotWaterActivity hw = Robolectric.buildActivity(HotWaterActivity.class).get();
		Method schedule = HotWaterActivity.class.getDeclaredMethod("getHwSchedule", String.class);
		schedule.setAccessible(true);
		// day of week (1 Sunday .. 7 Saturday) -> attribute read for type 0 (all), 1 (5/2), 2 (each)
		String[][] expected = {
				{ "1", "vC00", "vC05", "vC06" }, { "2", "vC00", "vC00", "vC00" },
				{ "4", "vC00", "vC00", "vC02" }, { "7", "vC00", "vC05", "vC05" } };
		// Type 0 always reads C00; type 1 reads C00 on weekdays and C05 on both weekend days; type
		// 2 reads the day's own attribute, so Wednesday (4) gives C02.
		for (String[] row : expected) {
			NtpClient.dayofWeek = Integer.parseInt(row[0]);
			for (int type = 0; type < 3; type++) {
				assertEquals("day " + row[0] + " type " + type, row[type + 1], schedule.invoke(hw, "" + type));
			}
		}
	}

	/**
	 * A TextView gives its text, a group the texts of all descendants joined in order; any other
	 * view throws ClassCastException.
	 */
	static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		String s = "";
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			s += text(((ViewGroup) view).getChildAt(i));
		}
		return s;
	}

	/**
	 * Builds the adapter's view for the item with no view to reuse and reads its text.
	 */
	static String itemText(WheelView wheel, int index) {
		return text(wheel.getViewAdapter().getItem(index, null, wheel));
	}
}
