package com.calvirio.it500.activity.tempset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvirio.it500.activity.R;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Program edit rules: the six programs are encoded back, and a time must lie between its neighbours. */
@RunWith(RobolectricTestRunner.class)
public class TempSetTest {

	/** A program edit in Fahrenheit and 12 h form, as CurrentTempSet asks for it (result returned). */
	private TempSet edit(int index) {
		Bundle b = new Bundle();
		b.putString("roomType", "z1room");
		b.putString("hrType", "0");
		b.putString("tempUnit", "1");
		b.putString("scheduleType", "2");
		b.putString("msg", "A02");
		b.putInt("day", 4);
		b.putInt("index", index);
		b.putString("program", String.valueOf(index + 1));
		b.putSerializable("times", new String[] {"6:00", "8:30", "12:00", "14:00", "17:30", "22:00"});
		b.putSerializable("times_show", new String[] {"6:00AM", "8:30AM", "12:00PM", "2:00PM", "5:30PM", "10:00PM"});
		b.putSerializable("temperature", new String[] {"21.0", "18.0", "20.0", "18.0", "21.5", "16.0"});
		b.putSerializable("temperature_show", new String[] {"70", "64", "68", "64", "71", "61"});
		return Robolectric.buildActivity(TempSet.class, new Intent().putExtras(b)).setup().get();
	}

	private static WheelView wheel(Activity a, int id) {
		return (WheelView) a.findViewById(id);
	}

	/** Sets the time wheels (minutes in steps of ten) and presses Set; true when the edit is accepted. */
	private static boolean set(TempSet edit, int hour, int tenMinutes) {
		wheel(edit, R.id.wheel_hour).setCurrentItem(hour);
		wheel(edit, R.id.wheel_min).setCurrentItem(tenMinutes);
		edit.findViewById(R.id.btn_set).performClick();
		return edit.isFinishing();
	}

	@Test
	public void setEncodesTheSixProgramsInCelsius() {
		TempSet edit = edit(2);
		assertEquals(12, wheel(edit, R.id.wheel_hour).getCurrentItem());
		assertEquals(0, wheel(edit, R.id.wheel_min).getCurrentItem());
		assertEquals(68 - 41, wheel(edit, R.id.wheel_temperature).getCurrentItem());
		wheel(edit, R.id.wheel_temperature).setCurrentItem(70 - 41);
		assertTrue(set(edit, 13, 3));
		Bundle data = shadowOf(edit).getResultIntent().getBundleExtra("programData");
		// 13:30 at 70 F (21.0 C) in place of 12:00 at 68 F; every number + '0'
		assertEquals("60E08NB0=NE0>0B0ANE5F0@0", data.getString("newValue"));
		assertEquals("A02", data.getString("mMsg"));
		assertEquals(4, data.getInt("mDay"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void wheelRowsTakeTheProgramTextSizeOnADenseScreen() {
		TempSet edit = edit(2);
		float size = edit.getResources().getDimension(R.dimen.program_size1);
		WheelView hour = wheel(edit, R.id.wheel_hour), min = wheel(edit, R.id.wheel_min);
		View hourRow = hour.getViewAdapter().getItem(1, null, hour);
		assertEquals(size, ((TextView) hourRow.findViewById(R.id.time_hour)).getTextSize(), 0.5f);
		assertEquals(size, ((TextView) min.getViewAdapter().getItem(1, null, min)).getTextSize(), 0.5f);
	}

	@Test
	public void timeMustLieStrictlyBetweenItsNeighbours() {
		TempSet edit = edit(2); // between 8:30 and 14:00
		assertFalse(set(edit, 8, 3));
		assertEquals(edit.getString(R.string.input_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(set(edit, 8, 2));
		assertFalse(set(edit, 14, 0));
		assertFalse(set(edit, 15, 0));
		assertTrue(set(edit, 8, 4));
		assertTrue(set(edit(2), 13, 5));
		assertTrue(set(edit(0), 0, 0)); // the first program has no earlier neighbour
		assertTrue(set(edit(5), 23, 5)); // nor the last a later one
		assertFalse(set(edit(5), 17, 3));
	}
}
