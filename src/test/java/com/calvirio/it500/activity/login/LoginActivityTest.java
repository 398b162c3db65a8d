/*
 * Tests the login screen and what follows it against the simulated cloud: a blank first start, a
 * login listing five thermostats, a refused login, an empty field, how the password is reduced and
 * hashed before sending, the remembered account, the forgotten-password request and the clock
 * taken from a time server. The last test runs a small NTP responder on a loopback address and
 * points the thermostat.ntp property at it, restoring the property and clock afterwards.
 */
package com.calvirio.it500.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.forgotpwd.ForgotPassActivity;
import com.calvirio.it500.ntp.NtpClient;
import com.calvirio.it500.setting.SettingHelper;
import com.calvirio.it500.utils.AlgorithmHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void startShowsLoginScreen() {
		LoginActivity login = start();
		assertEquals("Ver 1.0.0", ((TextView) login.findViewById(R.id.tv_version)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.edt_user)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void logInListsTheAccountsThermostats() throws Exception {
		final DeviceListActivity list = logIn();
		waitFor(() -> ((android.widget.ListView) list.findViewById(R.id.dev_listview)).getCount() == 5);
		assertEquals(1, cloud.requestCount("userLogin"));
	}

	@Test
	public void wrongPasswordShowsLoginErrorAndEnablesLogin() throws Exception {
		final LoginActivity login = start();
		type(login, R.id.edt_user, USER);
		type(login, R.id.edt_password, "wrong1");
		click(login, R.id.btn_login);
		// Login stays disabled while the request runs and is enabled again with the error dialog.
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && login.findViewById(R.id.btn_login).isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_error), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void emptyFieldSendsNothing() throws Exception {
		LoginActivity login = start();
		type(login, R.id.edt_user, USER);
		click(login, R.id.btn_login);
		// With the password empty nothing is sent; the sleep gives a request time to appear before
		// counting.
		Thread.sleep(300);
		assertEquals(0, cloud.requestCount("userLogin"));
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void passwordIsSentAsMd5OfItsLettersAndDigits() throws Exception {
		LoginActivity login = start();
		type(login, R.id.edt_user, USER);
		// Only letters and digits are kept before hashing, so Warm-20 24! is sent as the MD5 of
		// Warm2024.
		type(login, R.id.edt_password, "Warm-20 24!");
		click(login, R.id.btn_login);
		follow(login, DeviceListActivity.class);
		assertEquals(AlgorithmHelper.encrypted("Warm2024", "MD5"), cloud.lastParams("userLogin").get("password"));
		// A fixed digest pins the helper's output to lowercase hexadecimal.
		assertEquals("5a105e8b9d40e1329780d62ea2265d8a", AlgorithmHelper.encrypted("test1", "MD5"));
	}

	@Test
	public void rememberMeFillsTheNextStartWithAnEncryptedPassword() throws Exception {
		LoginActivity login = enterAccount(true);
		follow(login, DeviceListActivity.class);
		// Remember me stores the password in another form than typed, and the next start fills
		// both fields and the box back from it.
		String stored = SettingHelper.getSharedPreferences(login).getString(SettingHelper.PASSWORD_KEY, "");
		assertNotEquals(PASSWORD, stored);
		assertFalse(stored.isEmpty());

		LoginActivity next = start();
		assertEquals(USER, ((EditText) next.findViewById(R.id.edt_user)).getText().toString());
		assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.edt_password)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.cb_logined_flag)).isChecked());

		// Unticking the box clears the stored account, so a third start is blank again.
		click(next, R.id.cb_logined_flag);
		LoginActivity third = start();
		assertEquals("", ((EditText) third.findViewById(R.id.edt_user)).getText().toString());
		assertEquals("", ((EditText) third.findViewById(R.id.edt_password)).getText().toString());
	}

	@Test
	public void forgotPasswordSendsTheAddressToThePortal() throws Exception {
		LoginActivity login = start();
		click(login, R.id.btn_forget_password);
		final ForgotPassActivity forgot = follow(login, ForgotPassActivity.class);
		Button send = (Button) forgot.findViewById(R.id.btn_send_reset);
		// Send starts disabled; a blank address gives the input error toast, while a real one
		// reaches the cloud's reset request.
		assertFalse(send.isEnabled());
		type(forgot, R.id.edt_email, "  ");
		send.performClick();
		assertEquals(forgot.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());

		type(forgot, R.id.edt_email, USER);
		forgot.findViewById(R.id.btn_send_reset).performClick();
		waitFor(() -> USER.equals(cloud.lastResetAddress()));
	}

	@Test
	public void clockFollowsTheNetworkTimeServerTheSettingNames() throws Exception {
		// The responder runs three hours ahead, so a matching clock shows its reply was used
		// rather than local time.
		final long offset = 3 * 3600 * 1000L;
		final DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.2"));
		new Thread(() -> {
			try {
				while (true) {
					// The request buffer is reused for the reply, so the client's other fields
					// come back unchanged.
					byte[] buffer = new byte[48];
					DatagramPacket request = new DatagramPacket(buffer, buffer.length);
					server.receive(request);
					// server mode, transmit seconds since 1900 at byte 32
					buffer[0] = 0x1c;
					// Adds the 2208988800 seconds from 1900 to 1970, then writes big-endian: i 0
					// stores bits 24 to 31, i 3 bits 0 to 7.
					long seconds = (System.currentTimeMillis() + offset) / 1000 + 2208988800L;
					for (int i = 0; i < 4; i++) {
						buffer[32 + i] = (byte) (seconds >> (24 - 8 * i));
					}
					server.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
				}
			} catch (Exception closed) {
				// the test is over
			}
		}).start();
		String ntp = System.getProperty("thermostat.ntp");
		System.setProperty("thermostat.ntp", "127.0.0.2");
		try {
			start();
			// setTimeInfo(0) refreshes the calendar on each poll; the wait ends within five
			// seconds of now plus the offset.
			waitFor(() -> {
				NtpClient.setTimeInfo(0);
				return Math.abs(NtpClient.calendar.getTimeInMillis() - System.currentTimeMillis() - offset) < 5000;
			});
		} finally {
			// Restores the property, ends the responder thread by closing its socket, and calls
			// setSystemTime.
			System.setProperty("thermostat.ntp", ntp);
			server.close();
			new NtpClient().setSystemTime();
		}
	}

	/**
	 * Shadows.shadowOf is not statically imported here, so this gives the dialog shadow.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
