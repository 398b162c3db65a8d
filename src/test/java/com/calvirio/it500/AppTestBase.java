package com.calvirio.it500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.login.LoginActivity;
import com.calvirio.it500.database.Device;
import com.calvirio.it500.manager.ArrayentMsgManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CloudServer;

/**
 * Runs each test against a freshly seeded cloud stand-in and walks the app from its start as the
 * app joins its screens: an intent an activity starts is the one the next screen is built from.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String USER = "tester@example.com";
	protected static final String PASSWORD = "Warm2024";

	protected CloudServer cloud;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startCloud() throws Exception {
		cloud = new CloudServer(URI.create(System.getProperty("thermostat.webserver")).getPort());
		ArrayentMsgManager.isScreenOn = true;
		DeviceListActivity.deviceValueList = null;
		BaseActivity.activityList.clear();
	}

	@After
	public void stopCloud() {
		for (ActivityController<?> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		cloud.stop();
	}

	/** Runs the main looper until the condition holds; replies arrive from the request threads. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	protected <T extends Activity> T build(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Waits for the screen that from starts, checks its class and builds it from that intent. */
	protected <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return build(type, next[0]);
	}

	protected LoginActivity start() {
		return build(LoginActivity.class, new Intent());
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Logs in from the start with the stand-in's account and opens the device list. */
	protected DeviceListActivity logIn() throws Exception {
		return follow(enterAccount(false), DeviceListActivity.class);
	}

	/** Starts the app, types the stand-in's account, ticks remember me if asked, and taps login. */
	protected LoginActivity enterAccount(boolean remember) {
		LoginActivity login = start();
		type(login, R.id.edt_user, USER);
		type(login, R.id.edt_password, PASSWORD);
		if (remember) {
			click(login, R.id.cb_logined_flag);
		}
		click(login, R.id.btn_login);
		return login;
	}

	/** Logs in and waits until the list shows the account's five thermostats and their presence. */
	protected DeviceListActivity listed() throws Exception {
		final int presence = cloud.requestCount("getDevicePresenceInfo") + 5;
		final DeviceListActivity list = logIn();
		waitFor(() -> list(list).getCount() == 5 && cloud.requestCount("getDevicePresenceInfo") == presence);
		return list;
	}

	protected static ListView list(DeviceListActivity activity) {
		return (ListView) activity.findViewById(R.id.dev_listview);
	}

	/** The row view of a device, laid out as the list shows it. */
	protected View row(DeviceListActivity activity, String devId) {
		ListView listView = list(activity);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 2000);
		for (int i = 0; i < listView.getCount(); i++) {
			if (((Device) listView.getItemAtPosition(i)).getDevId().equals(devId)) {
				return listView.getChildAt(i - listView.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Leaves a screen and comes back to it, as the user would. */
	protected void restart(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				controller.pause().stop().restart().resume();
			}
		}
	}
}
