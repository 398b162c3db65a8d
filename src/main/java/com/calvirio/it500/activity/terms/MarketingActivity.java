/*
 * Lets the user record a marketing opt-in or opt-out choice and sends it to the device service as
 * two user attributes. onCreate reads the current choice and a "required" flag from the launching
 * intent, selects the matching radio button and wires the save button. onStart hides menus, and
 * hides the return menu too when the flag is set. Saving shows a progress dialog, sends
 * "marketing_choice" and then "marketing_date" as a UTC timestamp, and closes the screen when the
 * first request answers.
 */
package com.calvirio.it500.activity.terms;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.manager.ArrayentMsgManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class MarketingActivity extends BaseActivity {

	private boolean hideReturn = false;

	private RadioButton rbYes;

	private RadioButton rbNo;

	private String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketing);

		// True when the launcher passed "required"; onStart then hides the return menu as well.
		hideReturn = getIntent().getBooleanExtra("required", false);
		value = getIntent().getStringExtra("value");

		rbYes = (RadioButton) findViewById(R.id.rb_yes);
		rbNo = (RadioButton) findViewById(R.id.rb_no);

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();

				// Defaults to opt-out, so any state other than Yes being checked is sent as "Opt
				// OUT".
				String tipKey = "Opt OUT";
				if (rbYes.isChecked())
					tipKey = "Opt IN";

				ArrayentMsgManager.setUserAttribute(new ArrayentResponseListener() {
					
					@Override
					public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
						// Success and fault both close the dialog and finish, so a failed save
						// still leaves the screen.
						closeProgressDialog();
						finish();						
					}
					
					@Override
					public void onRequestFault(String msgName, String errorCode, String errorMsg) {						
						closeProgressDialog();
						finish();						
					}
				}, "marketing_choice", tipKey);

				// Sent without waiting for the choice request, and its result is ignored either
				// way.
				ArrayentMsgManager.setUserAttribute(new ArrayentResponseListener() {
					@Override
					public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
					}

					@Override
					public void onRequestFault(String msgName, String errorCode, String errorMsg) {
					}
				}, "marketing_date", getUTCDate());

			}
		});

		// Only the exact string "Opt IN" selects Yes; a null or any other value selects No.
		if ("Opt IN".equals(value)) {
			rbYes.setChecked(true);
		} else {
			rbNo.setChecked(true);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		hideZoneMenu();
		hideHolidayMenu();
		hideSettingMenu();
		
		if (hideReturn) {
			hideReturnMenu();
		}
		setIconIndicate(3);
	}
	
	public static String getUTCDate(){
		// The literal 'Z' is accurate only because the zone is forced to GMT below; 2:05:09 PM UTC
		// gives a time part of T14:05:09Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}	
}
