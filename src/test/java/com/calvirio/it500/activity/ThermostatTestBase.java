package com.calvirio.it500.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;

import java.time.Duration;

/** Opens a thermostat from the device list as the user does: a tap on its icon. */
public abstract class ThermostatTestBase extends AppTestBase {

	/** Logs in, taps the icon of the device named name and builds the screen the app opens. */
	protected <T extends Activity> T open(String name, Class<T> screen) throws Exception {
		final DeviceListActivity list = logIn();
		final ListView rows = (ListView) list.findViewById(R.id.dev_listview);
		final View[] icon = new View[1];
		waitFor(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				if (name.equals(((TextView) row.findViewById(R.id.tv_dev_code)).getText().toString())
						&& row.findViewById(R.id.iv_offline).getVisibility() == View.GONE) {
					icon[0] = row.findViewById(R.id.dev_img);
				}
			}
			return icon[0] != null;
		});
		icon[0].performClick();
		return follow(list, screen);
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
