/*
 * Covers the holiday window. HolidayActivity, reached from a zone screen, shows five wheels each
 * for start and end and sends them as yyyyMMddHHmm to S11 and S12, with S10 as the flag; other
 * screens mark a running holiday. The static helpers HolidayConstant.getHolidayFlag and
 * HolidayActivity.compareDate are checked directly, by setting NtpClient's static clock fields and
 * DeviceListActivity.deviceValueList instead of going through a screen.
 */
package com.calvirio.it500.activity.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.hotwater.HotWaterActivity;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.constant.HolidayConstant;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.ntp.NtpClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HolidayActivityTest extends ThermostatTestBase {
	/**
	 * Wheel ids in the order shown reads them: year, month, day, hour, minutes.
	 */
	private static final int[] FROM = { R.id.wheel_from_year, R.id.wheel_from_month, R.id.wheel_from_day,
			R.id.wheel_from_hour, R.id.wheel_from_min };
	private static final int[] TO = { R.id.wheel_to_year, R.id.wheel_to_month, R.id.wheel_to_day,
			R.id.wheel_to_hour, R.id.wheel_to_min };

	private HolidayActivity openHoliday(String device) throws Exception {
		ZoneActivity zone = open(device, ZoneActivity.class);
		click(zone, R.id.btn_bottom_holiday);
		return follow(zone, HolidayActivity.class);
	}

	private static WheelView wheel(HolidayActivity a, int id) {
		return (WheelView) a.findViewById(id);
	}

	/** The wheels' value as yyyyMMddHHmm, the way the device keeps it. */
	private static String shown(HolidayActivity a, int[] ids) {
		// Items are offsets: year item 0 is 2012, month and day count from 0, hour is the item,
		// minutes are item times ten; items 18, 11, 19, 10, 0 give 203012201000.
		return String.format("%d%02d%02d%02d%02d", 2012 + wheel(a, ids[0]).getCurrentItem(),
				wheel(a, ids[1]).getCurrentItem() + 1, wheel(a, ids[2]).getCurrentItem() + 1,
				wheel(a, ids[3]).getCurrentItem(), wheel(a, ids[4]).getCurrentItem() * 10);
	}

	@Test
	public void setChecksTheWindowAndSendsIt() throws Exception {
		final HolidayActivity holiday = openHoliday("10002");
		final int year = NtpClient.calendar.get(Calendar.YEAR);
		// The wheels come from NtpClient's calendar, so the year wheel reaching this year shows
		// loading is done; both ends start at now and Set stays hidden until a wheel moves.
		waitFor(() -> wheel(holiday, R.id.wheel_from_year).getCurrentItem() == year - 2012);
		String now = shown(holiday, FROM);
		assertEquals(now, shown(holiday, TO));
		assertEquals(String.format("%d%02d%02d", year, NtpClient.calendar.get(Calendar.MONTH) + 1,
				NtpClient.calendar.get(Calendar.DAY_OF_MONTH)), now.substring(0, 8));
		assertEquals(View.GONE, holiday.findViewById(R.id.btn_set).getVisibility());

		// A third of the wheel's height is one item, so dragging up by it moves the start to next
		// year.
		int row = wheel(holiday, R.id.wheel_from_year).getHeight() / 3;
		drag(wheel(holiday, R.id.wheel_from_year), -row); // start a year later than the end
		assertEquals(View.VISIBLE, holiday.findViewById(R.id.btn_set).getVisibility());
		// A start after the end is refused with the holiday error.
		click(holiday, R.id.btn_set);
		assertEquals(holiday.getString(R.string.holiday_error_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Two rows up puts the end at year + 2, after the start, so Set sends both ends with now's
		// month, day and time, and S10 1.
		drag(wheel(holiday, R.id.wheel_to_year), -2 * row);
		click(holiday, R.id.btn_set);
		waitFor(() -> holiday.isFinishing());
		assertEquals((year + 1) + now.substring(4), cloud.attribute("10002", "S11"));
		assertEquals((year + 2) + now.substring(4), cloud.attribute("10002", "S12"));
		assertEquals("1", cloud.attribute("10002", "S10"));
	}

	@Test
	public void aSetHolidayShowsLockedAndCancels() throws Exception {
		final HolidayActivity holiday = openHoliday("10003");
		// 10003 holds a set holiday, so the screen shows its stored window, locks every wheel and
		// offers only Cancel.
		waitFor(() -> holiday.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
		assertEquals("203012201000", shown(holiday, FROM));
		assertEquals("203101051800", shown(holiday, TO));
		for (int id : FROM) {
			assertFalse(wheel(holiday, id).isEnabled());
		}
		for (int id : TO) {
			assertFalse(wheel(holiday, id).isEnabled());
		}
		assertEquals(View.GONE, holiday.findViewById(R.id.btn_set).getVisibility());
		click(holiday, R.id.btn_cancel);
		waitFor(() -> holiday.isFinishing());
		// Cancel clears only S10; the stored start stays.
		assertEquals("0", cloud.attribute("10003", "S10"));
		assertEquals("203012201000", cloud.attribute("10003", "S11"));
	}

	@Test
	public void duringAHolidayTheOtherScreensShowIt() throws Exception {
		// Yesterday to tomorrow in the device's own zone puts now inside the window whatever the
		// test machine's zone.
		SimpleDateFormat device = new SimpleDateFormat("yyyyMMddHHmm");
		device.setTimeZone(TimeZone.getTimeZone("GMT+1:00")); // 10003's zone
		long now = System.currentTimeMillis();
		cloud.setAttribute("10003", "S11", device.format(now - 86400000L));
		cloud.setAttribute("10003", "S12", device.format(now + 86400000L));
		final ZoneActivity zone = open("10003", ZoneActivity.class);
		waitFor(() -> zone.findViewById(R.id.iv_holiday).getVisibility() == View.VISIBLE);
		click(zone, R.id.layout_water);
		final HotWaterActivity hw = follow(zone, HotWaterActivity.class);
		// Hot water shows the yellow suitcase, disables its mode buttons and boost wheel, and
		// reports OFF.
		waitFor(() -> hw.findViewById(R.id.image_suitcase).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.screen9_suitcase_yellow, background(hw, R.id.image_suitcase));
		for (int id : new int[] { R.id.btn_select_auto, R.id.btn_select_once, R.id.btn_select_continuous,
				R.id.btn_select_off, R.id.wheel_boost }) {
			assertFalse(hw.findViewById(id).isEnabled());
		}
		assertEquals(hw.getString(R.string.S_OFF),
				((android.widget.TextView) hw.findViewById(R.id.image_is_on_off)).getText().toString());
	}

	@Test
	public void holidayFlagPlacesNowAgainstTheWindow() {
		NtpClient.stopAddTime();
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("S10", new DeviceValue("S10", "1", "1"));
		values.put("S11", new DeviceValue("S11", "203012201000", "1"));
		values.put("S12", new DeviceValue("S12", "203101051800", "1"));
		// getHolidayFlag reads S10 to S12 from this shared table.
		DeviceListActivity.deviceValueList = values;
		// now (yyyy, month 1-12, day, hour, minute) -> 2 before, 1 during, 3 after
		int[][] cases = { { 2030, 12, 20, 9, 59, 2 }, { 2030, 12, 20, 10, 0, 1 }, { 2030, 12, 31, 23, 59, 1 },
				{ 2031, 1, 2, 3, 0, 1 }, { 2031, 1, 5, 18, 0, 1 }, { 2031, 1, 5, 18, 1, 3 },
				{ 2030, 11, 25, 12, 0, 2 }, { 2032, 1, 1, 0, 0, 3 } };
		// Both ends count as during: 10:00 on the start day and 18:00 on the end day give 1, a
		// minute either side gives 2 or 3, and the cases across the new year check a window that
		// spans it.
		for (int[] c : cases) {
			NtpClient.calendar = Calendar.getInstance();
			NtpClient.calendar.set(c[0], c[1] - 1, c[2], c[3], c[4]);
			// hour is a field of its own beside the calendar, so it is set to match.
			NtpClient.hour = c[3];
			assertEquals(java.util.Arrays.toString(c), c[5], HolidayConstant.getHolidayFlag());
		}
		// an empty end, as a reply builds it, keeps the window read before
		values.put("S12", new DeviceValue("S12", new String(""), "1"));
		// With the end empty, the last case's 2032 date still gives 3, after.
		assertEquals(3, HolidayConstant.getHolidayFlag());
		values.put("S10", new DeviceValue("S10", "0", "1"));
		// S10 0 gives 0 whatever the dates.
		assertEquals(0, HolidayConstant.getHolidayFlag());
	}

	@Test
	public void compareDateOrdersTheWheelFormatOnly() {
		// 1 when the first is earlier, -1 when later, 0 when equal; the compact form gives 0 even
		// for different dates, so only the dashed form orders.
		assertEquals(1, HolidayActivity.compareDate("2030-12-20 10:00", "2031-01-05 18:00"));
		assertEquals(-1, HolidayActivity.compareDate("2030-12-20 10:10", "2030-12-20 10:00"));
		assertEquals(0, HolidayActivity.compareDate("2030-12-20 10:00", "2030-12-20 10:00"));
		assertEquals(0, HolidayActivity.compareDate("203012201000", "203101051800"));
	}

	/**
	 * Shadows.shadowOf is not statically imported here, so this gives the dialog shadow.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
