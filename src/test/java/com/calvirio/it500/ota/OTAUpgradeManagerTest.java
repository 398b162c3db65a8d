/*
 * Runs the over-the-air upgrade flow from the upgrade button on a device-list row. The button
 * opens a first dialog, a second confirmation and then the outcome message. Along the way the
 * tests count the requests recorded by cloud, such as trigger.php, getDeviceAttribute and
 * setDeviceAttribute. tapUpgrade, next and waitForMessage are the steps most tests chain together.
 * The last test calls OTAUpgradeManager.isUpdate directly on hand-built attribute tables, with no
 * dialogs involved.
 */
package com.calvirio.it500.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.database.DeviceValue;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OTAUpgradeManagerTest extends AppTestBase {

	/**
	 * Idling the main looper after the click lets the dialog appear. The dialog returned may be
	 * the low-battery one rather than the upgrade prompt.
	 */
	private AlertDialog tapUpgrade(DeviceListActivity list, String devId) {
		row(list, devId).findViewById(R.id.btn_ota).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Returns whichever dialog is latest after the press. That is the same dialog if the press
	 * opened nothing new.
	 */
	private static AlertDialog next(AlertDialog dialog, int button) {
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Polls until the latest dialog's message equals the given string. String.valueOf turns a
	 * missing message into "null", which matches no resource string.
	 */
	private void waitForMessage(final DeviceListActivity list, final int message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& list.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void upgradeRunsToSuccessAndTheIconGoes() throws Exception {
		final DeviceListActivity list = listed();
		// The first OK leads to the second dialog, and OK there starts the upgrade. Exactly one
		// trigger.php request goes out, and it carries devId 10001.
		AlertDialog second = next(tapUpgrade(list, "10001"), R.id.btn_upgrade_ok);
		next(second, R.id.btn_upgrade_ok);
		waitForMessage(list, R.string.upgrade_success);
		assertEquals(1, cloud.requestCount("trigger.php"));
		assertEquals("10001", cloud.lastParams("trigger.php").get("devId"));

		// Once the list reloads after the restart, the upgraded device's button is INVISIBLE
		// rather than GONE.
		restart(list);
		waitFor(() -> row(list, "10001").findViewById(R.id.btn_ota).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void upgradeKeepsItsDeviceWhenARefreshRebootsAnotherWhileItsDialogIsOpen() throws Exception {
		final DeviceListActivity list = listed();
		AlertDialog first = tapUpgrade(list, "10001");
		// leaving the list and coming back refreshes it, and the offline 10004 is rebooted twice
		final int reboots = cloud.requestCount("setDeviceAttribute");
		restart(list);
		waitFor(() -> cloud.requestCount("setDeviceAttribute") >= reboots + 2);
		// The dialog opened before the refresh must still trigger and poll 10001, not the device
		// the refresh rebooted.
		next(next(first, R.id.btn_upgrade_ok), R.id.btn_upgrade_ok);
		waitForMessage(list, R.string.upgrade_success);
		assertEquals("10001", cloud.lastParams("trigger.php").get("devId"));
		assertEquals("10001", cloud.lastParams("getDeviceAttribute").get("devId"));
	}

	@Test
	public void lowBatteryShowsItsDialogInstead() throws Exception {
		DeviceListActivity list = listed();
		AlertDialog dialog = tapUpgrade(list, "10003");
		// For 10003 the button shows the low-battery layout instead of the upgrade prompt, and its
		// OK closes it.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_low_battery).getVisibility());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelOnTheSecondDialogStartsNothing() throws Exception {
		DeviceListActivity list = listed();
		AlertDialog second = next(tapUpgrade(list, "10001"), R.id.btn_upgrade_ok);
		second.findViewById(R.id.btn_upgrade_cancel).performClick();
		assertFalse(second.isShowing());
		// The sleep and idle give any delayed work time to run, so the zero counts show that
		// nothing was scheduled.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cloud.requestCount("trigger.php"));
		assertEquals(0, cloud.requestCount("getDeviceAttribute"));
	}

	@Test
	public void upgradeThatNeverCompletesFailsAfterThePolls() throws Exception {
		DeviceListActivity list = listed();
		// 10005 never finishes upgrading. After the status polls run out the failure message
		// shows, and trigger.php is still sent only once.
		next(next(tapUpgrade(list, "10005"), R.id.btn_upgrade_ok), R.id.btn_upgrade_ok);
		waitForMessage(list, R.string.upgrade_failed);
		assertEquals(1, cloud.requestCount("trigger.php"));
	}

	/**
	 * "2.0 build" against updVersion1 "2.0" keeps the first version check equal, so each case
	 * turns on S13 against updVersion2, the online flag and imsg. imsgTime is imsg's third
	 * DeviceValue argument.
	 */
	private static Hashtable<String, Object> attributes(String online, String mcuOld, String mcuNew, String imsg, String imsgTime) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("online", new DeviceValue("online", online, "1"));
		table.put("version", new DeviceValue("version", "2.0 build", "1"));
		table.put("updVersion1", new DeviceValue("updVersion1", "2.0", "1"));
		table.put("S13", new DeviceValue("S13", mcuOld, "1"));
		table.put("updVersion2", new DeviceValue("updVersion2", mcuNew, "1"));
		table.put("imsg", new DeviceValue("imsg", imsg, imsgTime));
		return table;
	}

	@Test
	public void isUpdateComparesVersionsOnlineAndTheUpgradeState() {
		// Returns 1 when online and S13 is older than updVersion2, and 0 when equal, newer or
		// offline. Parts compare as numbers, so 1.0.9 is older than 1.0.10, and 1.0.6b counts as
		// newer than 1.0.6. An empty imsg with a nonzero time gives -1; with time "0" it gives 1.
		assertEquals(1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.6", "1.0.8", "0", "0")));
		assertEquals(1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.8", "1.1", "1", "5")));
		assertEquals(0, OTAUpgradeManager.isUpdate(attributes("1", "1.0.8", "1.0.8", "0", "0")));
		assertEquals(0, OTAUpgradeManager.isUpdate(attributes("0", "1.0.6", "1.0.8", "0", "0")));
		assertEquals(-1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.6", "1.0.8", "", "1797548155124")));
		assertEquals(1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.6", "1.0.8", "", "0")));
		assertEquals(1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.9", "1.0.10", "0", "0")));
		assertEquals(0, OTAUpgradeManager.isUpdate(attributes("1", "1.0.10", "1.0.9", "0", "0")));
		assertEquals(1, OTAUpgradeManager.isUpdate(attributes("1", "1.0.6", "1.0.6b", "0", "0")));
		// a list without the online state or the upgrade message
		Hashtable<String, Object> partial = attributes("1", "1.0.6", "1.0.8", "0", "0");
		// Without imsg the result is still 1. Without online it drops to 0, so online is required
		// for an update.
		partial.remove("imsg");
		assertEquals(1, OTAUpgradeManager.isUpdate(partial));
		partial.remove("online");
		assertEquals(0, OTAUpgradeManager.isUpdate(partial));
	}
}
