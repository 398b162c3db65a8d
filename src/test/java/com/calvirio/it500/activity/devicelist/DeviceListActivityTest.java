/*
 * Checks the device list screen against the simulated cloud: each thermostat row's name, code,
 * offline, low-battery and upgrade marks, and how adding, removing, renaming and opening a device
 * reach the cloud. Most tests start from listed() and then wait for a cloud attribute or the list
 * count to change rather than asserting at once. Dialog text is compared with the app's own
 * strings through Robolectric's ShadowAlertDialog.
 */
package com.calvirio.it500.activity.devicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.zone.ZoneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceListActivityTest extends AppTestBase {

	/**
	 * Reads an alert's message through its shadow; getLatestAlertDialog gives only the most recent
	 * dialog, so each check must follow the click that raised it.
	 */
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void rowsShowNameOfflineBatteryAndUpgrade() throws Exception {
		DeviceListActivity list = listed();
		// Expected marks per device id: 10001 online, normal battery, upgrade shown; 10003 low
		// battery; 10004 offline; 10002 no upgrade button.
		View living = row(list, "10001");
		assertEquals("Living room", ((TextView) living.findViewById(R.id.tv_dev_name)).getText().toString());
		assertEquals("STA10001", ((TextView) living.findViewById(R.id.tv_dev_code)).getText().toString());
		assertEquals(View.GONE, living.findViewById(R.id.iv_offline).getVisibility());
		assertEquals(View.VISIBLE, living.findViewById(R.id.btn_ota).getVisibility());
		assertEquals(View.INVISIBLE, living.findViewById(R.id.iv_low_battery).getVisibility());
		assertEquals(View.VISIBLE, row(list, "10003").findViewById(R.id.iv_low_battery).getVisibility());
		assertEquals(View.VISIBLE, row(list, "10004").findViewById(R.id.iv_offline).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "10002").findViewById(R.id.btn_ota).getVisibility());
		// the typeId 2 device is filtered out; presence is asked once per thermostat
		assertEquals(5, cloud.requestCount("getDeviceAttributesWithValues"));
		assertEquals(5, cloud.requestCount("getDevicePresenceInfo"));
	}

	@Test
	public void presenceReplyReachesTheRowAndAnOfflineDeviceIsRebooted() throws Exception {
		// 10002 is made unreachable and 10004, offline in the row test, is set online, leaving
		// 10002 the only offline device.
		cloud.disconnect("10002");
		// one offline device at a time: the reboot target travels through the shared Msg.devId
		cloud.setAttribute("10004", "online", "1");
		DeviceListActivity list = listed();
		// The wait ends when the list has written sys-reboot 1 to 10002; 10001, online, keeps 0.
		waitFor(() -> "1".equals(cloud.attribute("10002", "sys-reboot")));
		assertEquals(View.VISIBLE, row(list, "10002").findViewById(R.id.iv_offline).getVisibility());
		assertEquals("0", cloud.attribute("10001", "sys-reboot"));
	}

	@Test
	public void addDeviceAuthorisesAddsAndRefreshes() throws Exception {
		final DeviceListActivity list = listed();
		// Add shows the entry panel with the first field prefilled with STA.
		click(list, R.id.btn_add_device);
		assertEquals(View.VISIBLE, list.findViewById(R.id.view_device).getVisibility());
		assertEquals("STA", ((EditText) list.findViewById(R.id.txt_dev_name_part1)).getText().toString());

		// Empty fields give the input error, and a code such as XYZ10009 gives the device error;
		// neither sends a deviceAuth request.
		click(list, R.id.btn_submit);
		assertEquals(list.getString(R.string.input_error), message(ShadowAlertDialog.getLatestAlertDialog()));
		type(list, R.id.txt_dev_name_part1, "XYZ10009");
		type(list, R.id.txt_dev_name_part2, "K7Q2");
		click(list, R.id.btn_submit);
		assertEquals(list.getString(R.string.error_device_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(0, cloud.requestCount("deviceAuth"));

		// STA10009 goes through to addDeviceToUser with the full code as deviceName, and the list
		// grows from five rows to six.
		type(list, R.id.txt_dev_name_part1, "STA10009");
		click(list, R.id.btn_submit);
		waitFor(() -> list(list).getCount() == 6);
		assertTrue(cloud.accountDevices().contains("10009"));
		assertEquals("STA10009", cloud.lastParams("addDeviceToUser").get("deviceName"));
	}

	@Test
	public void removeDeviceAfterConfirming() throws Exception {
		final DeviceListActivity list = listed();
		// The clear button asks first; idling the looper shows the dialog before it is read.
		row(list, "10004").findViewById(R.id.dev_clear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.delete_tip), message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes 10004 from the account and the list drops from five rows to four.
		waitFor(() -> list(list).getCount() == 4);
		assertTrue(!cloud.accountDevices().contains("10004"));
	}

	@Test
	public void renameFromTheKeyboardSendsDescAndTheRowShowsIt() throws Exception {
		final DeviceListActivity list = listed();
		// Two rows in turn check that each rename goes to its own device id.
		rename(list, "10001", "Den");
		rename(list, "10002", "Attic");
	}

	/** Opens a row's name field, taps it, types the name and presses the soft keyboard's action key. */
	private void rename(final DeviceListActivity list, final String devId, final String name) throws Exception {
		// Tapping the row's readme text exposes the name field that is edited next.
		row(list, devId).findViewById(R.id.txt_readme).performClick();
		EditText field = (EditText) row(list, devId).findViewById(R.id.et_dev_name);
		// the screen in front has the window focus, as on a phone
		field.getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		// A down and up pair through the window, not performClick, so the field enters touch mode
		// and takes focus as the assertion needs.
		tap(field, MotionEvent.ACTION_DOWN);
		tap(field, MotionEvent.ACTION_UP);
		assertTrue(field.isInTouchMode() && field.isFocused());
		field.setText(name);
		// The Done action sends the new desc; the wait checks the cloud, then the row's label is
		// checked.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> name.equals(cloud.attribute(devId, "desc")));
		assertEquals(name, ((TextView) row(list, devId).findViewById(R.id.tv_dev_name)).getText().toString());
	}

	/** A touch on the view's middle, through its window as the touch screen delivers it. */
	private static void tap(View view, int action) {
		// Coordinates are window-relative because the event goes to the view root; a 200x40 view
		// at (10, 300) is touched at (110, 320).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		// Marking the source as the touch screen makes it a finger touch, which is what switches
		// the window into touch mode.
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		view.getViewRootImpl().dispatchInputEvent(event);
		// Idling runs the work the dispatch posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingAThermostatPicksTheScreenBySystemType() throws Exception {
		final DeviceListActivity list = listed();
		// 10001 opens CurrentTemp with room type z1room, and the click writes F as 60 on that
		// device.
		row(list, "10001").findViewById(R.id.dev_img).performClick();
		Intent next = nextStarted(list);
		assertEquals(CurrentTemp.class.getName(), next.getComponent().getClassName());
		assertEquals("z1room", next.getStringExtra("roomType"));
		assertEquals("60", cloud.attribute("10001", "F"));

		// 10002 opens ZoneActivity instead.
		row(list, "10002").findViewById(R.id.dev_img).performClick();
		assertEquals(ZoneActivity.class.getName(), nextStarted(list).getComponent().getClassName());

		// The offline 10004 opens nothing; the sleep and idle give any start time to happen before
		// none is asserted.
		row(list, "10004").findViewById(R.id.dev_img).performClick();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so the lambda keeps the one it found
	 * in the array for the caller.
	 */
	private Intent nextStarted(final DeviceListActivity list) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
		return next[0];
	}
}
