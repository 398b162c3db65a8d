package com.calvirio.it500.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.database.Device;
import com.calvirio.it500.ntp.NtpClient;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

/** Opens a thermostat from the app's start as a user does: log in, tap the device's icon. */
public abstract class ThermostatTestBase extends AppTestBase {

	protected <T extends Activity> T open(final String devId, Class<T> type) throws Exception {
		DeviceListActivity list = logIn();
		final ListView lv = (ListView) list.findViewById(R.id.dev_listview);
		final View[] row = new View[1];
		waitFor(() -> {
			row(list, devId);
			for (int i = 0; i < lv.getChildCount(); i++) {
				Device d = (Device) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
				if (devId.equals(d.getDevId()) && "1".equals(d.getOnlineStatus())) {
					row[0] = lv.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		row[0].findViewById(R.id.dev_img).performClick();
		return follow(list, type);
	}

	/** The intent the activity starts next, checked for its class, without building the screen. */
	protected Intent next(final Activity from, Class<?> type) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String item(WheelView wheel, int index) {
		return ((TextView) wheel.getViewAdapter().getItem(index, null, wheel)).getText().toString();
	}

	/** Runs the main looper a little longer, for replies that lead to further requests. */
	protected void settle(int ms) throws Exception {
		for (int i = 0; i < ms / 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A finger touch on the wheel: a tap at row (index - current), or a drag by rows items. */
	protected static void touch(WheelView wheel, int row, int dragRows) {
		int h = wheel.getHeight() / 3;
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f + row * h;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dragRows != 0) {
			float start = y + Math.signum(dragRows) * (android.view.ViewConfiguration.get(wheel.getContext())
					.getScaledTouchSlop() + 1);
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, start, 0));
			y = start + dragRows * h;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Index of the last program starting before the app's clock, else the last one. */
	protected static int currentProgram(String... starts) {
		int index = 5;
		for (int i = 0; i < starts.length; i++) {
			int h = Integer.parseInt(starts[i].substring(0, 2)), m = Integer.parseInt(starts[i].substring(3));
			if (NtpClient.hour > h || (NtpClient.hour == h && NtpClient.minute > m)) {
				index = i;
			}
		}
		return index;
	}

	/** Gives every day of a zone's week the same readable schedule on the stand-in. */
	protected void week(String devId, String zone, String readable) {
		for (int d = 0; d < 7; d++) {
			cloud.setAttribute(devId, zone + "0" + d, standin.CloudServer.schedule(readable));
		}
	}

	/** The drawable resource a view's background was made from. */
	protected static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** A slow finger drag on a view by dy pixels past the touch slop, then the settle. */
	protected void drag(View view, int dy) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		y += Math.signum(dy) * (ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1);
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		for (int i = 0; i <= 10; i++) {
			touch(view, t, t + 1000 * (i + 1), MotionEvent.ACTION_MOVE, x, y + dy * i / 10f);
		}
		touch(view, t, t + 12000, MotionEvent.ACTION_UP, x, y + dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** A tap in the middle of a view. */
	protected void tap(View view) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static void touch(View view, long down, long at, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
