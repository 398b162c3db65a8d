/*
 * Screen that takes an email address and passes it to ArrayentMsgManager.chagePassword to request
 * a password reset. The send button starts disabled, and the text watcher enables it whenever the
 * field holds any text; a click validates the address, hides the button and sends it. onStart sets
 * the indicator and hides the zone, holiday and setting menus.
 */
package com.calvirio.it500.activity.forgotpwd;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;

public class ForgotPassActivity extends BaseActivity {

	private EditText edtEmail;
	private Button btnSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pass);

		btnSend = (Button)findViewById(R.id.btn_send_reset);
		// Disabled until the watcher sees text, so no click can arrive before edtEmail is assigned
		// below and holds input.
		btnSend.setEnabled(false);
		btnSend.setVisibility(View.VISIBLE);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed, so an address of only spaces counts as empty and shows the input error
				// instead of being sent. Only a sent address hides the button.
				String emailAddress = ForgotPassActivity.this.edtEmail.getText().toString().trim();
				if(emailAddress.equals("")){
					Toast.makeText(ForgotPassActivity.this, getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
				}else{
					ForgotPassActivity.this.btnSend.setVisibility(View.INVISIBLE);
					ArrayentMsgManager.chagePassword(emailAddress);
				}
			}
		});
		edtEmail = (EditText)findViewById(R.id.edt_email);
		 edtEmail.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Checks the untrimmed text, so a field of only spaces enables the button and the
				// click handler's trimmed check rejects it.
				if(ForgotPassActivity.this.edtEmail.getText().toString()==null||
						ForgotPassActivity.this.edtEmail.getText().toString().equals("")){
					btnSend.setEnabled(false);
				}else{
					btnSend.setEnabled(true);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	@Override
	protected void onPause() {
		LogUtil.trace(Log.VERBOSE, "ForgotPassActivity onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogUtil.trace(Log.VERBOSE, "ForgotPassActivity onStop");
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setIconIndicate(3);
		hideZoneMenu();
		hideHolidayMenu();
		hideSettingMenu();

	}
}
