/*
 * Shows the privacy screen from activity_privacy. Each time it comes to the front, it hides the
 * zone, holiday and setting menus and passes 3 to setIconIndicate.
 */
package com.calvirio.it500.activity.terms;

import android.os.Bundle;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;

/**
 * Shows the privacy sections; the return menu closes it.
 */
public class PrivacyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
	}

	@Override
	protected void onStart() {
		super.onStart();
		hideZoneMenu();
		hideHolidayMenu();
		hideSettingMenu();
		setIconIndicate(3);
	}
}
