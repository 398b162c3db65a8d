/*
 * Drives BaseActivity's shared behaviour through real screens and the test cloud server. It covers
 * the bottom menu, the progress dialog count, the network retry dialog, screen on and off
 * broadcasts, the home key, the crash log, the static activity list and the zone flag. Each test
 * starts from the login screen or builds a screen directly. It then runs the main looper until
 * replies from request threads have been handled.
 */
package com.calvirio.it500.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.calvirio.it500.MainApplication;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.holiday.HolidayActivity;
import com.calvirio.it500.activity.login.LoginActivity;
import com.calvirio.it500.activity.setting.SettingsActivity;
import com.calvirio.it500.activity.terms.TermsActivity;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.log.Config;
import com.calvirio.it500.log.GlobalExceptionHandler;
import com.calvirio.it500.manager.ArrayentMsgManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

public class BaseActivityTest extends ThermostatTestBase {

	/**
	 * getMessage gives a CharSequence that may be null; String.valueOf turns it into a String that
	 * equals can compare.
	 */
	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void bottomMenuOpensTheScreensAndLightsItsOwnButton() throws Exception {
		// Each screen reached by the bottom menu lights only its own button, checked by the
		// drawable resource its background was made from.
		CurrentTemp current = open("10001", CurrentTemp.class);
		assertEquals(R.drawable.bottom_cur_light, background(current, R.id.btn_bottom_current_temp));
		click(current, R.id.btn_bottom_holiday);
		HolidayActivity holiday = follow(current, HolidayActivity.class);
		assertEquals(R.drawable.bottom_holiday_light, background(holiday, R.id.btn_bottom_holiday));
		click(holiday, R.id.btn_bottom_setting);
		SettingsActivity settings = follow(holiday, SettingsActivity.class);
		assertEquals(R.drawable.bottom_setting_light, background(settings, R.id.btn_bottom_setting));
		click(settings, R.id.btn_bottom_current_temp);
		// The current-temperature button is checked only by the intent it starts, which carries
		// roomType z1room.
		Intent zone = shadowOf(settings).getNextStartedActivity();
		assertEquals(CurrentTemp.class.getName(), zone.getComponent().getClassName());
		assertEquals("z1room", zone.getStringExtra("roomType"));
		// Return finishes the screen instead of starting another.
		click(settings, R.id.btn_bottom_return);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void progressShowsWhileARequestIsOutAndErrorsToast() throws Exception {
		final DeviceListActivity list = listed();
		// An OTA trigger for an id the server answers with an error must toast error_device_msg
		// and then drop the progress dialog to null.
		ArrayentMsgManager.startOTATrigger("99999");
		waitFor(() -> list.getString(R.string.error_device_msg).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> list.progressDialog == null);

		// Stopping the server and listening on its port with a socket that accepts but never
		// answers holds the next request open. That keeps the dialog visible until the request
		// times out.
		cloud.stop();
		int port = URI.create(System.getProperty("thermostat.webserver")).getPort();
		try (ServerSocket silent = new ServerSocket(port)) {
			ArrayentMsgManager.startOTATrigger("10001");
			try (Socket held = silent.accept()) {
				waitFor(() -> list.progressDialog != null && list.progressDialog.isShowing());
				waitFor(() -> list.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast()));
				waitFor(() -> list.progressDialog == null);
			}
		}
		// A new server on the same port gives later steps and the teardown a running server.
		cloud = new CloudServer(port);
	}

	@Test
	public void retryDialogSendsTheLastRequestAgainOrExits() throws Exception {
		DeviceListActivity list = listed();
		// With the server down, submitting a new device fails and shows the msg_network dialog.
		cloud.stop();
		click(list, R.id.btn_add_device);
		type(list, R.id.txt_dev_name_part2, "K7Q2");
		click(list, R.id.btn_submit);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& list.getString(R.string.msg_network).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		// dismissed with the back key, the dialog comes again on the next failure
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		final AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		// A second failure must show a fresh dialog, proving that a cancelled dialog does not stop
		// the next one from appearing.
		click(list, R.id.btn_submit);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != cancelled && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// The server comes back before the positive button is pressed, so the resent request
		// reaches it. One deviceAuth shows that only the last request was sent again.
		cloud = new CloudServer(URI.create(System.getProperty("thermostat.webserver")).getPort());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> cloud.requestCount("deviceAuth") == 1);

		cloud.stop();
		click(list, R.id.btn_submit);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != retry && ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button ends the screen instead of retrying.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
		// Restarted so the teardown has a running server to stop.
		cloud = new CloudServer(URI.create(System.getProperty("thermostat.webserver")).getPort());
	}

	@Test
	public void screenOffStopsRequestsAndScreenOnLogsInAgain() throws Exception {
		// Remember me is ticked, so a later screen-on can log in again in the background.
		LoginActivity login = enterAccount(true);
		DeviceListActivity list = follow(login, DeviceListActivity.class);
		waitFor(() -> list(list).getCount() == 5);

		// Screen-off clears isScreenOn, and a submit made while it is off sends no deviceAuth in
		// the half second waited.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ArrayentMsgManager.isScreenOn);
		type(list, R.id.txt_dev_name_part1, "STA10009");
		type(list, R.id.txt_dev_name_part2, "K7Q2");
		click(list, R.id.btn_submit);
		Thread.sleep(500);
		assertEquals(0, cloud.requestCount("deviceAuth"));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen-on logs in again, which makes the second userLogin.
		waitFor(() -> cloud.requestCount("userLogin") == 2);
		assertTrue(ArrayentMsgManager.isScreenOn);

		// Clicking the box unticks remember me, so the next screen-on starts LoginActivity
		// instead.
		click(login, R.id.cb_logined_flag);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// The close-system-dialogs broadcast with reason homekey finishes both open screens.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void uncaughtExceptionsAreWrittenToTheLogAndPassedOn() throws Exception {
		// The application built for the test installed GlobalExceptionHandler. It is swapped for a
		// recorder so the handler from a fresh MainApplication can be seen logging the exception
		// and then passing it on.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(before instanceof GlobalExceptionHandler);
		final Throwable[] passed = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed[0] = ex);
		new MainApplication().onCreate();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		IllegalStateException boom = new IllegalStateException("thermostat boom");
		handler.uncaughtException(Thread.currentThread(), boom);
		String log = new String(Files.readAllBytes(new File(Config.LOG_DIR, "log.txt").toPath()), "UTF-8");
		assertTrue(log.contains("IllegalStateException: thermostat boom"));
		assertSame(boom, passed[0]);
		// The original handler is put back so later tests keep logging crashes.
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void aDestroyedScreenLeavesTheActivityList() {
		// Built without build(), so this test destroys the controller itself. activityList gains
		// the screen on creation and loses it on destroy.
		ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup();
		assertTrue(BaseActivity.activityList.contains(terms.get()));
		terms.pause().stop().destroy();
		assertFalse(BaseActivity.activityList.contains(terms.get()));
	}

	@Test
	public void progressCountAndZoneFlagRules() {
		BaseActivity screen = build(TermsActivity.class, new Intent());
		// Two shows need two closes: msgNum counts open requests, and the dialog stays until the
		// count reaches zero.
		screen.showProgressDialog();
		screen.showProgressDialog();
		screen.closeProgressDialog();
		assertTrue(screen.progressDialog.isShowing());
		screen.closeProgressDialog();
		assertNull(screen.progressDialog);
		// A close with nothing open leaves msgNum at zero rather than going negative.
		screen.closeProgressDialog();
		assertEquals(0, screen.msgNum);

		Hashtable<String, Object> values = new Hashtable<String, Object>();
		// An S06 of 0 sets isZone1Only and an S06 of 2 clears it. The flag is static, so it
		// outlives the screen.
		values.put("S06", new DeviceValue("S06", "0", "1"));
		screen.setIsZone1Only(values);
		assertTrue(BaseActivity.isZone1Only);
		values.put("S06", new DeviceValue("S06", "2", "1"));
		screen.setIsZone1Only(values);
		assertFalse(BaseActivity.isZone1Only);
	}
}
