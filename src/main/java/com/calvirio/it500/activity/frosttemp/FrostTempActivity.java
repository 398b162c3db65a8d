/*
 * Screen that shows the device's frost temperature and lets the user change it. It first draws the
 * value passed in the intent extras, then while started a TimeThread polls the device value list
 * every 60 seconds and the handler redraws from it. Up and down buttons first switch into edit
 * mode and then step the value, and a long press repeats the step every 250 ms until the finger
 * lifts. Set sends the value with SetDataTask: success closes the screen with RESULT_OK, and
 * failure triggers a fresh poll. An idle timer leaves edit mode about 10 seconds after the last
 * press.
 */
package com.calvirio.it500.activity.frosttemp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.utils.TemperatureUtils;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class FrostTempActivity extends BaseActivity{
	/**
	 * "0" selects the Celsius display, with integer and decimal digits; "1" selects the Fahrenheit
	 * display, with integer digits only.
	 */
	private String tempUnit;
	private String frostPoint;
	private Typeface fontFace;
	private TextView txtInt;
	private TextView txtDot;
	private TextView txtUnit;
	private TextView txtDec;
	private Button btnNumAdd;
	private Button btnNumSub;
	private Button btnSet;
	private static final int SET_SETPOINT = 1001;
	private static final int MSG_FROST_TEMP = 1002;
	private static final int MSG_SET_ADD = 1003;
	private static final int MSG_SET_SUB = 1004;
	private static final int MSG_STOP = 1005;
	private Timer timer;
	/**
	 * Presses counted since the idle timer was created; zero means no timer is running, so the
	 * next press creates one.
	 */
	private int num_chage = 0;
	/**
	 * Seconds since the last press, sent as the handler message code on each tick.
	 */
	private int timerCount = 1;
	/**
	 * True while in edit mode: up and down then step the value, and Set sends it instead of
	 * closing the screen.
	 */
	private boolean isSetEnable = false;
	private Thread mLongAddThread;
	private Thread mLongSubThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frosttemp);
		initWidget();
		initEvent();
		getBundleData();
	}
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The first press only lights the buttons and enters edit mode; later presses step the
			// value. Every press restarts the idle countdown.
			if(v==btnNumAdd || v==btnNumSub ){
				if(!isSetEnable){
					isSetEnable = true;
					btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
					btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
				}else{
					if(v==btnNumAdd){
						changeTempTxtAdd();	
					}else{
						changeTempTxtSub();
					}
					
				}
				startSetTimer();
				showGrowStatus();
			}else if(v==btnSet){
				if(isSetEnable){
					setFrostTemp();
					stopSetTimer();
					showNoGrowStatus();
				}else{
					finish();
				}
				
			}
			
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		setIconIndicate(2);		
		startTimer();	
		
		isSetEnable = false;
	}	
	/**
	 * Cleared by stopTimer so the polling thread leaves its sleep loop within about one second.
	 */
	private volatile boolean allLoop = false;
	@Override
	protected void onStop() {
		LogUtil.trace(Log.VERBOSE, "FrostTempActivity onStop");
		stopTimer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stopSetTimer();
		stopAddSub();
		super.onDestroy();
	}

	private volatile TimeThread mTimeThread;
	// Timing thread obtaining back information about the equipment
	private void startTimer() {		
		allLoop = true;
		if(mTimeThread==null){
			mTimeThread = new TimeThread();
			mTimeThread.start();
		}
	}
	private void stopTimer(){
		// Nulling mTimeThread fails the running thread's identity check, so a later startTimer
		// starts a new thread and only that one keeps polling.
		allLoop = false;
		mTimeThread = null;
	}
	private void getBundleData(){
		try{
			
			Bundle bundle = this.getIntent().getExtras();
			if(bundle!=null){
				tempUnit =  bundle.getString("tempUnit");
				frostPoint = bundle.getString("frostPoint");
				showFrostMode(frostPoint);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	
	private void initWidget(){
		
		fontFace = Typeface.createFromAsset(this.getAssets(), "fonts/digital-7-italic.ttf");
		txtInt = (TextView)findViewById(R.id.txt_int);
		txtDot = (TextView)findViewById(R.id.txt_dot);
		txtUnit = (TextView)findViewById(R.id.txt_unit);
		txtDec = (TextView)findViewById(R.id.txt_dec);
		txtInt.setTypeface(fontFace);
		txtDec.setTypeface(fontFace);
		txtDot.setTypeface(fontFace);
		txtUnit.setTypeface(fontFace);
		
		btnNumAdd = (Button)findViewById(R.id.btn_set_up);
		btnNumSub = (Button)findViewById(R.id.btn_set_down);
		btnSet = (Button)findViewById(R.id.btn_set);
		
	}
	private void initEvent(){
		btnNumAdd.setOnClickListener(mOnClickListener);
		btnNumSub.setOnClickListener(mOnClickListener);
		btnSet.setOnClickListener(mOnClickListener);
		btnNumAdd.setOnLongClickListener(mOnLongClickListener);
		btnNumSub.setOnLongClickListener(mOnLongClickListener);
		btnNumAdd.setOnTouchListener(mOnTouchListener);
		btnNumSub.setOnTouchListener(mOnTouchListener);
	}
	/**
	 * Celsius uses only the first two digits as units and tenths: "750" shows 7.5. A
	 * four-character value loses its first character first.
	 */
	private void showFrostMode(String frostTemp){
		try{
			if(frostTemp.length() == 4){
				frostTemp = frostTemp.substring(1);
			}
			
			if(tempUnit.equals("0")){
				String intValue = frostTemp.substring(0, 1);
				String decValue = frostTemp.substring(1, 2);
				txtInt.setText(intValue);
				txtDec.setText(decValue);
				txtDec.setVisibility(View.VISIBLE);
				txtDot.setVisibility(View.VISIBLE);
				txtUnit.setText(R.string.unit_c);
				
			}else if(tempUnit.equals("1")){
				// Inserts a point after the first digit ("750" becomes "7.50") before converting,
				// then pads the result to two characters or cuts it to its first two.
				String tempValue = frostTemp.substring(0,1)+"."+frostTemp.substring(1);
				String fValue = TemperatureUtils.toFahrenheit(tempValue);
				if(fValue.length()==1){
					fValue = "0"+fValue;
				}else if(fValue.length()>2){
					fValue = fValue.substring(0,2);
				}
				
				txtInt.setText(fValue);
				txtUnit.setText(R.string.unit_f);
				System.out.println("------------->>int value = "+fValue+"  unit = "+R.string.unit_f);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Each press resets timerCount, so the countdown measures time since the last press; the timer
	 * itself is created only on the first press, when num_chage is zero.
	 */
	private void startSetTimer(){
		timerCount = 0;
		if(num_chage==0){
			if(timer!=null){
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new HandlerTimerTask(), 1000,1000);
		}
		num_chage++;		
	}
	private void stopSetTimer(){
		num_chage = 0;
		if(timer!=null){
			timer.cancel();
		}
	}
		
	private void showGrowStatus(){
		// The Set button lights only from the second press on: the first press makes num_chage 1,
		// the second makes it 2.
		if(num_chage>1){
			btnSet.setBackgroundResource(R.drawable.screen3_set_glow);
		}
		btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
		btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
	}
	private void showNoGrowStatus(){
		btnNumAdd.setBackgroundResource(R.drawable.screen3_up_no_glow);
		btnNumSub.setBackgroundResource(R.drawable.screen3_down_no_glow);
		btnSet.setBackgroundResource(R.drawable.screen3_set_no_glow);
		isSetEnable = false;
	}
	
	private void changeTempTxtAdd(){
		int tempInt = Integer.parseInt(txtInt.getText().toString());
		if(tempUnit.equals("0")){  // c
						
			// Celsius steps by 0.5 up to 9.0: at 8.5 the decimal wraps to 0 and the integer
			// becomes 9, after which further presses do nothing.
			if(tempInt<9){
				int dec = Integer.parseInt(txtDec.getText().toString());
				if(dec==0){
					txtDec.setText("5");
				}else{
					txtDec.setText("0");
					txtInt.setText(String.valueOf(tempInt+1));
				}
			}
		}else{  // F
			// Fahrenheit steps by whole degrees, with an upper bound of 48.
			if(tempInt<48){
				txtInt.setText(String.valueOf(tempInt+1));
			}
		}
	}
	private void changeTempTxtSub(){
		int tempInt = Integer.parseInt(txtInt.getText().toString());
		if(tempUnit.equals("0")){  // c
						
			int dec = Integer.parseInt(txtDec.getText().toString());
			if(dec==5){
				txtDec.setText("0");
			}else{
				// Celsius lower bound is 1.0: from 1.5 the decimal drops to 0, but from 1.0
				// nothing changes. At x.0 the value becomes (x-1).5.
				if(tempInt>1){
					txtDec.setText("5");
					txtInt.setText(String.valueOf(tempInt-1));
				}
			}

		}else{  // F
			// Fahrenheit lower bound is 34.
			if(tempInt>34){
				txtInt.setText(String.valueOf(tempInt-1));
			}
		}
	}
	private void setFrostTemp() {
		String tempValue="";
		if(tempUnit.equals("0")){
			String intValue = txtInt.getText().toString();
			String decValue = txtDec.getText().toString();
			tempValue = intValue+decValue;
			// Joins the digits and multiplies by ten: integer "7" and decimal "5" give "75", then
			// 750, the same digit form showFrostMode reads back.
			int v = (int)(Float.parseFloat(tempValue)*10);
			tempValue = v+"";
		}else{
			String intValue = txtInt.getText().toString();
			String cValue = TemperatureUtils.toCentigrade(intValue);
			// Converts whole Fahrenheit degrees to Celsius and sends hundredths, truncated toward
			// zero by the int cast.
			int v = (int)(Float.parseFloat(cValue)*100);
			tempValue = v+"";
		}
		setPointAttribute(tempValue);
	}
	private void setPointAttribute(String value) {
		SetDataTask setData = new SetDataTask();
		setData.execute(new String[] { Msg.ATR.frosttemp.toString(),
				value });
	}
	ArrayentResponseListener gListener = new ArrayentResponseListener() {
		@Override
		public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
			Message msg = new Message();
			if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
				msg.what = MSG_GET_VALUE_LIST;
				// Stores the table in the shared static before posting, so the redraw the handler
				// triggers runs after the store.
				DeviceListActivity.deviceValueList = hTable;
			}
			handler.sendMessage(msg);
		}

		@Override
		public void onRequestFault(String requestName, String errorCode,
				String errorMsg) {
		}
	};
	
	private void stopAddSub(){
		btnNumAdd.setEnabled(true);
		btnNumSub.setEnabled(true);	
		// Flags are cleared before the interrupts, so a repeat thread whose sleep is interrupted
		// sees the flag false and leaves its loop.
		isAdd = false;
		isSub = false;
		if(mLongAddThread!=null){
			mLongAddThread.interrupt();
			mLongAddThread = null;
		}
		if(mLongSubThread!=null){
			mLongSubThread.interrupt();
			mLongSubThread = null;
		}
	}
	private String getAttributeValue(String name) {
		return CommandManagement.getValueFromDevValueList(name);
	}
	private void getAllAttributeValue() {
		tempUnit =  getAttributeValue(Msg.ATR.tempunit.toString());
		frostPoint = getAttributeValue(Msg.ATR.frosttemp.toString());
		showFrostMode(frostPoint);
	}
	class SetDataTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) { // params:
															// cmd,data

			ArrayentMsgManager.setDeviceAttribute(params[0], params[1],
					new ArrayentResponseListener() {

						@Override
						public void onSuccess(String requestName,
								Hashtable<String, Object> data) {
							Message msg = new Message();
							msg.what = SET_SETPOINT;
							handler.sendMessage(msg);
						}

						@Override
						public void onRequestFault(String requestName,
								String errorCode, String errorMsg) {
							// A failed set re-reads the device values, so the display returns to
							// what the device reports.
							GetDataTask bgDevValue = new GetDataTask();
							bgDevValue
									.execute(new String[] {
											"all",
											Msg.CMD.getDeviceValueList
													.toString() });							
						}
					});
			return null;
		}
	}
	class GetDataTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Only the second parameter is read; the first is ignored here.
			String cmd = params[1];
			if (cmd.equals(Msg.CMD.getDeviceValueList.toString())) {
				ArrayentMsgManager.getDeviceValueList(gListener, Msg.devId);
			}
			return null;
		}
	}
	/**
	 * Handles set success, the refreshed value list, and idle-timer ticks, whose message code is
	 * the tick count; the tenth tick leaves edit mode.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==SET_SETPOINT){
				FrostTempActivity.this.setResult(Activity.RESULT_OK);
				FrostTempActivity.this.finish();
			}else if(msg.what==MSG_GET_VALUE_LIST){
				getAllAttributeValue();				
			}else if(msg.what==10){
				stopSetTimer();
				showNoGrowStatus();
			}
		}
	};
	/**
	 * Sends the running tick count as the message code, so handler acts only when the count
	 * reaches 10, which cancels the timer.
	 */
	private class HandlerTimerTask extends TimerTask{
		public void run(){
			timerCount++;
			handler.sendEmptyMessage(timerCount);				
		}
	}
	private class TimeThread extends Thread {
		public void run() {
			while (allLoop && mTimeThread == this) {
				// Each poll cycle also cancels any long-press repeat in progress.
				mLongHandler.sendEmptyMessage(MSG_STOP);
				GetDataTask getTask = new GetDataTask();
				getTask.execute(new String[] { "all",
						Msg.CMD.getDeviceValueList.toString() });
				int i=0;
				// Sleeps in one-second slices, up to 60, so clearing allLoop ends the wait within
				// about a second. An interrupt also ends the wait early.
				do {
					try {
						Thread.sleep(1000);
						i++;
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						
						break;
					}
				} while (allLoop && i*1000<60000);
			}
		}
	}
	private boolean isAdd = false;
	Runnable mLongAddRunnable = new Runnable() {
		@Override
		public void run() {
			// Catching InterruptedException clears the interrupt status, so after an interrupt
			// during sleep the loop exits only because isAdd was already cleared.
			while (isAdd && !Thread.currentThread().isInterrupted()) {
				try {
					// Repeats the step every 250 ms for as long as the button is held.
					Thread.sleep(250);
					if (isAdd) {
						mLongHandler.sendEmptyMessage(MSG_SET_ADD);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private boolean isSub = false;
	Runnable mLongSubRunnable = new Runnable() {
		@Override
		public void run() {
			while (isSub && !Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(250);
					if (isSub) {
						mLongHandler.sendEmptyMessage(MSG_SET_SUB);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	Handler mLongHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SET_ADD) {
				// startSetTimer also increments num_chage, so each repeat tick raises it by two. It
				// runs first, so a repeat from the idle state still creates the idle timer.
				if(!isSetEnable){
					isSetEnable = true;
					btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
					btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
				}else{
					changeTempTxtAdd();	
				}
				startSetTimer();
				num_chage++;
				showGrowStatus();
				
			}else if(msg.what == MSG_SET_SUB){
				if(!isSetEnable){
					isSetEnable = true;
					btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
					btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
				}else{
					changeTempTxtSub();	
				}
				
				startSetTimer();
				num_chage++;
				showGrowStatus();
			}else if(msg.what == MSG_STOP){
				stopAddSub();
			}
		}
	};
	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			if (view.getId() == btnNumAdd.getId()) {
				LogUtil.trace(Log.VERBOSE, "Add Long click");
				// Disables the opposite button so up and down cannot repeat at the same time.
				btnNumSub.setEnabled(false);
				isAdd = true;
				if (mLongAddThread == null) {
					mLongAddThread = new Thread(mLongAddRunnable);
					mLongAddThread.start();
				}
			} else if (view.getId() == btnNumSub.getId()) {
				LogUtil.trace(Log.VERBOSE, "Sub Long click");
				btnNumAdd.setEnabled(false);
				isSub = true;
				if (mLongSubThread == null) {
					mLongSubThread = new Thread(mLongSubRunnable);
					mLongSubThread.start();
				}
			}
			// Returning true consumes the long press, so no ordinary click follows when the finger
			// lifts.
			return true;
		}
	};
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touch-up ends a long-press repeat and re-enables the button that onLongClick
			// disabled.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (view.getId() == btnNumAdd.getId()) {
					LogUtil.trace(Log.VERBOSE, "Add Touch UP");
					btnNumSub.setEnabled(true);
					isAdd = false;
					if (mLongAddThread != null) {
						mLongAddThread.interrupt();
						mLongAddThread = null;
					}
				} else if (view.getId() == btnNumSub.getId()) {
					LogUtil.trace(Log.VERBOSE, "Sub Touch UP");
					btnNumAdd.setEnabled(true);
					isSub = false;
					if (mLongSubThread != null) {
						mLongSubThread.interrupt();
						mLongSubThread = null;
					}
				}
			}
			// Returning false lets the button still deliver its normal click and long-click
			// events.
			return false;
		}
	};
}
