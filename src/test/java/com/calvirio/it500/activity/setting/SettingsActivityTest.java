/*
 * Drives the settings and frost-point screens by navigating as a user would: a device's zone
 * screen, then settings, then the frost screen. Each test checks what the screens show and what
 * values the cloud holds afterwards. openSettings and openFrost are the shared navigation steps,
 * and both wait for loaded values before returning. Two tests skip navigation and build the
 * activities directly, from a prepared DeviceListActivity.deviceValueList table or from intent
 * extras. That table is static and shared by both screens, so a test that sets it changes what
 * both screens read.
 */
package com.calvirio.it500.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.frosttemp.FrostTempActivity;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.database.DeviceValue;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends ThermostatTestBase {

	/**
	 * The wait on the frost text shows that the device's value list has reached the screen before
	 * the test reads it. The expected text also carries the device's unit, for example "41°F" for
	 * 10002 and "5.0°C" for 10003.
	 */
	private SettingsActivity openSettings(String device, final String frost) throws Exception {
		ZoneActivity zone = open(device, ZoneActivity.class);
		click(zone, R.id.btn_bottom_setting);
		final SettingsActivity settings = follow(zone, SettingsActivity.class);
		waitFor(() -> frost.equals(text(settings, R.id.txt_frost)));
		return settings;
	}

	/** Builds the frost screen the frost button starts, once its first value list has been applied. */
	private FrostTempActivity openFrost(SettingsActivity settings) throws Exception {
		// Holds the current table reference so the wait below can tell when the frost screen has
		// assigned a new one. Any new table counts, even one with equal contents.
		final Object before = DeviceListActivity.deviceValueList;
		click(settings, R.id.btn_frost_mode);
		FrostTempActivity frost = follow(settings, FrostTempActivity.class);
		waitFor(() -> DeviceListActivity.deviceValueList != before);
		// Runs the pending main-looper messages so the new values are drawn before the caller
		// reads the display.
		shadowOf(Looper.getMainLooper()).idle();
		return frost;
	}

	@Test
	public void hourFormatIsSentAndFrostShownInTheDevicesUnit() throws Exception {
		// For 10002 the hour toggle starts checked. One click sends "0" for S08 to the cloud and
		// leaves the toggle unchecked.
		final SettingsActivity settings = openSettings("10002", "41°F");
		ToggleButton hours = (ToggleButton) settings.findViewById(R.id.btn_hr);
		assertTrue(hours.isChecked());
		hours.performClick();
		waitFor(() -> "0".equals(cloud.attribute("10002", "S08")));
		assertFalse(hours.isChecked());
	}

	@Test
	public void frostArrowsArmThenStepWithinLimitsAndSetSends() throws Exception {
		// The first arrow press only arms the arrow, so the value stays at 5.0. Each later press
		// moves it by 0.5. Ten more ups from 5.5 stop at 9.0, and twenty downs from 9.0 stop at
		// 1.0 rather than going below it. After one more up, S09 still holds "0500", because
		// nothing is sent until Set; Set then sends 1.5 °C as "150".
		SettingsActivity settings = openSettings("10003", "5.0°C");
		FrostTempActivity frost = openFrost(settings);
		assertEquals("5.0°C", shownFrost(frost));
		// Set closes the screen even when the value has not changed.
		click(frost, R.id.btn_set);
		assertTrue(frost.isFinishing());

		final FrostTempActivity again = openFrost(settings);
		press(again, R.id.btn_set_up, 1);
		assertEquals("5.0°C", shownFrost(again));
		press(again, R.id.btn_set_up, 1);
		assertEquals("5.5°C", shownFrost(again));
		press(again, R.id.btn_set_up, 10);
		assertEquals("9.0°C", shownFrost(again));
		press(again, R.id.btn_set_down, 20);
		assertEquals("1.0°C", shownFrost(again));
		press(again, R.id.btn_set_up, 1);
		assertEquals("0500", cloud.attribute("10003", "S09"));
		click(again, R.id.btn_set);
		waitFor(() -> again.isFinishing());
		assertEquals("150", cloud.attribute("10003", "S09"));
	}

	@Test
	public void anIdleFrostEditDisarmsAfterTenSecondsAndPollingGoesOn() throws Exception {
		// One press arms the up arrow and makes it glow. With no further input the glow goes back
		// to the plain image. A thread of the nested TimeThread class, found by its class name,
		// must still be alive 1.5 s after that.
		final FrostTempActivity frost = openFrost(openSettings("10003", "5.0°C"));
		click(frost, R.id.btn_set_up);
		assertEquals(R.drawable.screen3_up_glow, background(frost, R.id.btn_set_up));
		waitFor(() -> background(frost, R.id.btn_set_up) == R.drawable.screen3_up_no_glow);
		settle(1500);
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t.isAlive() && t.getClass().getName().equals(FrostTempActivity.class.getName() + "$TimeThread")));
	}

	@Test
	public void frostValueIsReadInEitherUnit() {
		// unit, device value -> settings text, frost screen text
		String[][] cases = { { "0", "0500", "5.0°C", "5.0°C" }, { "0", "550", "5.5°C", "5.5°C" },
				{ "1", "0500", "41°F", "41°F" } };
		// Each row gives the unit (S07) and the raw frost value (S09), then the expected settings
		// text and frost-screen text. "0500" and "550" read as 5.0 and 5.5, so the value counts
		// hundredths whatever its width; in unit "1", 5.0 °C shows as 41°F.
		for (String[] c : cases) {
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			values.put("S07", new DeviceValue("S07", c[0], "1"));
			values.put("S08", new DeviceValue("S08", "1", "1"));
			values.put("S09", new DeviceValue("S09", c[1], "1"));
			// Both screens read this static table, so assigning it before create decides what they
			// display.
			DeviceListActivity.deviceValueList = values;
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
			// Posting MSG_GET_VALUE_LIST to the screen's handler runs the same update as a freshly
			// loaded value list. The idle that follows delivers it.
			settings.mHandler.sendEmptyMessage(BaseActivity.MSG_GET_VALUE_LIST);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[2], text(settings, R.id.txt_frost));

			// The frost screen here is built from two extras alone: the unit and the raw frost
			// value.
			Intent intent = new Intent().putExtra("tempUnit", c[0]).putExtra("frostPoint", c[1]);
			FrostTempActivity frost = Robolectric.buildActivity(FrostTempActivity.class, intent).create().get();
			assertEquals(c[3], shownFrost(frost));
		}
	}

	@Test
	public void fahrenheitFrostStepsOneDegreeBetween34And48() {
		// Starting from 41°F, the first of two downs only arms the arrow, so the second gives 40.
		// Fahrenheit steps are whole degrees, and the ups and downs stop at 48 and 34.
		Intent intent = new Intent().putExtra("tempUnit", "1").putExtra("frostPoint", "0500");
		FrostTempActivity frost = Robolectric.buildActivity(FrostTempActivity.class, intent).create().get();
		press(frost, R.id.btn_set_down, 2);
		assertEquals("40°F", shownFrost(frost));
		press(frost, R.id.btn_set_up, 10);
		assertEquals("48°F", shownFrost(frost));
		press(frost, R.id.btn_set_down, 20);
		assertEquals("34°F", shownFrost(frost));
	}

	/**
	 * Clicks are delivered synchronously, one after another, with no looper idle between them.
	 */
	private static void press(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) {
			a.findViewById(id).performClick();
		}
	}

	/**
	 * The decimal part and its dot join the text only while the decimal view is visible. In
	 * Fahrenheit that view is hidden, which yields "41°F" and not "41.0°F".
	 */
	private static String shownFrost(Activity a) {
		String dec = a.findViewById(R.id.txt_dec).getVisibility() == View.VISIBLE
				? text(a, R.id.txt_dot) + text(a, R.id.txt_dec) : "";
		return text(a, R.id.txt_int) + dec + text(a, R.id.txt_unit);
	}
}
