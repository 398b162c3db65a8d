/*
 * Shows the live state of up to two heating zones and a hot water circuit, and opens a detail
 * screen for whichever box is tapped. While the activity is started, a background TimeThread
 * requests the device value list about once a minute through ArrayentDataTask. gListener stores
 * each result and posts a message to zoneHandler, which on the main thread re-reads the attributes
 * into the string fields and redraws. The system type decides which boxes are visible and which
 * attributes are read. startTimer in onStart and stopTimer in onStop and onDestroy tie the polling
 * to the started lifetime.
 */
package com.calvirio.it500.activity.zone;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.hotwater.HotWaterActivity;
import com.calvirio.it500.constant.HolidayConstant;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;

import java.util.Hashtable;

public class ZoneActivity extends BaseActivity implements View.OnClickListener{

	private TextView txtTempInt1, txtTempDec1, txtTempDot1, txtTempUnit1;	
	private TextView txtTempInt2, txtTempDec2, txtTempDot2, txtTempUnit2;
	private TextView txtHeatingSwitch1, txtHeatingSwitch2, txtHotWaterSwitch;
	/**
	 * Created once in initWidget and applied to the digits, dot and unit of both zone
	 * temperatures.
	 */
	private Typeface fontFace;

	private ImageView  imgFlameSwitch1,imgFlameSwitch2, imgLeafSwitch1,imgLeafSwitch2, imgFrost1, imgFrost2, ivHoliday;
	
	private LinearLayout layoutZone1, layoutZone2, layoutWater;
	
	private ImageView imgWaves;	
	private ImageView imgRoomTypeStatus1, imgRoomTypeStatus2;

	private ImageView imgBoostSwitch;
	
	ZoneActivity self = this;
	
	/**
	 * Identity of the current polling thread; volatile so the polling thread sees the main thread
	 * replace or clear it.
	 */
	private volatile TimeThread  mTimeThread;
	
	/**
	 * Raw attribute strings from the device value list; getAllAttributeValue fills only those used
	 * by the current system type, and the display methods read the same subset.
	 */
	private String 	esstatus, systemmode, systype,
					z1frost, z1heatstatus, z1runningmode, z1roomtemp, z1option, 
					z2frost, z2heatstatus, z2runningmode, z2roomtemp, z2option, 
					hwmode, hwboosthours, hwheatstatus, tempunit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_zone);
		initWidget();
		initEvent();
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		LogUtil.trace(Log.VERBOSE, "ZoneActivity onStart");
		// Resets the boxes to their up look, because onClick leaves the tapped box drawn pressed
		// when the detail screen opens.
		layoutZone1.setBackgroundResource(R.drawable.zone_box1_up);
		layoutZone2.setBackgroundResource(R.drawable.zone_box2_up);
		layoutWater.setBackgroundResource(R.drawable.zone_box2_up);
			
		setIconIndicate(0);
		
		// Each start creates a fresh thread whose first request goes out at once, so data
		// refreshes as soon as the screen returns.
		startTimer();
	}

	@Override
	protected void onStop(){
		LogUtil.trace(Log.VERBOSE, "ZoneActivity onStop");

		stopTimer();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Also stopped here; stopTimer only clears fields, so calling it after onStop has no
		// further effect.
		stopTimer();
		super.onDestroy();
	}
	
	private void startTimer() {
		allLoop = true;
		// The run loop compares mTimeThread with itself, so an older thread still sleeping exits
		// after its current wait even though allLoop was set back to true.
		mTimeThread = new TimeThread();
		mTimeThread.start();
	}
		
	private void stopTimer() {
		allLoop = false;
		// The thread is not interrupted; it sees the cleared flag within about one second of
		// sleep.
		mTimeThread = null;
	}	

	private void initWidget() {
		fontFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7-italic.ttf");	
		
		layoutZone1 = (LinearLayout) findViewById(R.id.layout_zone1);				
		txtTempInt1 = (TextView) findViewById(R.id.txt_temp_int_001);
		txtTempDec1 = (TextView) findViewById(R.id.txt_temp_dec_001);
		txtTempDot1 = (TextView) findViewById(R.id.txt_temp_dot_001);
		txtTempUnit1 = (TextView) findViewById(R.id.txt_temp_unit_001);		
		txtHeatingSwitch1 = (TextView) findViewById(R.id.img_heating_on_off_001);
		imgRoomTypeStatus1 = (ImageView)findViewById(R.id.img_room_type_status001);
		imgLeafSwitch1 = (ImageView) findViewById(R.id.img_leaf_hand_001);
		imgFlameSwitch1 = (ImageView) findViewById(R.id.img_flame_ice_001);		
		imgFrost1 = (ImageView) findViewById(R.id.img_frost_001);
		
		txtTempInt1.setTypeface(fontFace);
		txtTempDec1.setTypeface(fontFace);
		txtTempDot1.setTypeface(fontFace);
		txtTempUnit1.setTypeface(fontFace);
		
		layoutZone2 = (LinearLayout) findViewById(R.id.layout_zone2);		
		txtTempInt2 = (TextView) findViewById(R.id.txt_temp_int_002);
		txtTempDec2 = (TextView) findViewById(R.id.txt_temp_dec_002);
		txtTempDot2 = (TextView) findViewById(R.id.txt_temp_dot_002);
		txtTempUnit2 = (TextView) findViewById(R.id.txt_temp_unit_002);		
		txtHeatingSwitch2 = (TextView) findViewById(R.id.img_heating_on_off_002);
		imgRoomTypeStatus2 = (ImageView)findViewById(R.id.img_room_type_status002);		
		imgLeafSwitch2 = (ImageView) findViewById(R.id.img_leaf_hand_002);
		imgFlameSwitch2 = (ImageView) findViewById(R.id.img_flame_ice_002);		
		imgFrost2 = (ImageView) findViewById(R.id.img_frost_002);
		
		txtTempInt2.setTypeface(fontFace);	
		txtTempDec2.setTypeface(fontFace);
		txtTempDot2.setTypeface(fontFace);
		txtTempUnit2.setTypeface(fontFace);
		
		//Hot water
		layoutWater = (LinearLayout) findViewById(R.id.layout_water);				
		
		txtHotWaterSwitch = (TextView)findViewById(R.id.img_hot_water_on_off);
		imgWaves = (ImageView) findViewById(R.id.image_waves_flag);

		ivHoliday = (ImageView) findViewById(R.id.iv_holiday);
	}
	
	private void initEvent() {
		layoutZone1.setOnClickListener(this);
		layoutZone2.setOnClickListener(this);
		layoutWater.setOnClickListener(this);
	}
	
	/**
	 * Run flag written on the main thread and read by the polling thread every second.
	 */
	private volatile boolean allLoop = false;
    
	// Polls the device value list once a minute while the activity is started
	private class TimeThread extends Thread {		
		
		@Override
		public void run() {
				// Exits when stopped or when a newer thread has replaced this one.
				while (allLoop && mTimeThread == this) {
					new ArrayentDataTask().execute(new String[]{"all", Msg.CMD.getDeviceValueList.toString()});	

					int loopTime = 0;
					// Waits in one-second steps so a stop is noticed quickly; after 60 steps
					// loopTime * 1000 is 60000, not below 60000, so the next request follows about
					// a minute after the last.
					do {
						try {
								Thread.sleep(1000);
								loopTime++;
								if (!allLoop)
									break;
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt ends only the wait; if still running, the outer loop
							// sends another request at once.
							break;
						}
					} while (allLoop && (loopTime * 1000) < 60 * 1000);
			}
		}
	}
	
	private void showHolidayIcon() {
		// Runs after displayZone4SystemType, so in holiday mode the waves icon is hidden even if
		// hot water just showed it; otherwise the waves stay as set.
		if (HolidayConstant.getHolidayFlag() == 1) {
			ivHoliday.setVisibility(View.VISIBLE);
			imgWaves.setVisibility(View.INVISIBLE);
		} else {
			ivHoliday.setVisibility(View.GONE);
		}
		
	}

	private void displayZone4SystemType() {
		// systype 0 shows zone 1 only, 1 shows both zones, 2 shows zone 1 with hot water; any
		// other value changes nothing on screen.
		if (systype.equals("0")) {
			layoutZone1.setVisibility(View.VISIBLE);
			layoutZone2.setVisibility(View.GONE);
			layoutWater.setVisibility(View.GONE);

			setTempStatus_zone1();
			displayTempAndUnit(txtTempInt1, txtTempDec1, txtTempDot1, txtTempUnit1, z1roomtemp, tempunit, "z1room");
		} else if (systype.equals("1")) {
			layoutZone1.setVisibility(View.VISIBLE);
			layoutZone2.setVisibility(View.VISIBLE);
			layoutWater.setVisibility(View.GONE);
			
			setTempStatus_zone1();
			setTempStatus_zone2();
			
			displayTempAndUnit(txtTempInt1, txtTempDec1, txtTempDot1, txtTempUnit1, z1roomtemp, tempunit, "z1room");
			displayTempAndUnit(txtTempInt2, txtTempDec2, txtTempDot2, txtTempUnit2, z2roomtemp, tempunit, "z2room");
		} else if (systype.equals("2")) {
			layoutZone1.setVisibility(View.VISIBLE);			
			layoutWater.setVisibility(View.VISIBLE);
			layoutZone2.setVisibility(View.GONE);

			setTempStatus_zone1();
			showHotWaterInfo();
			
			displayTempAndUnit(txtTempInt1, txtTempDec1, txtTempDot1, txtTempUnit1, z1roomtemp, tempunit, "z1room");
		}
	}
	
	private void showFrostView_Zone1() {
		// The frost icon appears only for a zone with option 0 whose frost value is 1; any other
		// option hides it.
		if (z1option.equals("0")) {
			if (z1frost.equals("1"))
				imgFrost1.setVisibility(View.VISIBLE);
			else
				imgFrost1.setVisibility(View.GONE);
		} else {
			imgFrost1.setVisibility(View.GONE);
		}
	}

	private void showFrostView_Zone2() {
		if (z2option.equals("0")) {
			if (z2frost.equals("1"))
				imgFrost2.setVisibility(View.VISIBLE);
			else
				imgFrost2.setVisibility(View.GONE);
		} else {
			imgFrost2.setVisibility(View.GONE);
		}
	}
	
	private void setZone1HeatingStatus(){
		//flame
		if (z1heatstatus.equals("1")) {
			imgFlameSwitch1.setVisibility(View.VISIBLE);
			imgFlameSwitch1.setBackgroundResource(R.drawable.flame);
		} else {
			imgFlameSwitch1.setVisibility(View.GONE);
		}
		
		// Running mode 0 picks the leaf icon and H_AUTO, any other mode the hand icon and H_H.
		if (z1runningmode.equals("0")) {
			imgLeafSwitch1.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
			txtHeatingSwitch1.setText(R.string.H_AUTO);
		} else {
			imgLeafSwitch1.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
			txtHeatingSwitch1.setText(R.string.H_H); 
		}		
		// esstatus 1 overrides the mode: with mode 0 and esstatus 1 the leaf drawable stays but is
		// shown, and H_AUTO is replaced by H_H.
		if (esstatus.equals("1")) {
			imgLeafSwitch1.setVisibility(View.VISIBLE);
			txtHeatingSwitch1.setText(R.string.H_H);
		} else {
			
			// Without that override the icon is visible only for mode 1; mode 0 hides it, and a
			// mode such as 2 sets the hand drawable but hides it.
			if (z1runningmode.equals("1")) {
				imgLeafSwitch1.setVisibility(View.VISIBLE);				
			} else {
				imgLeafSwitch1.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Same rules as setZone1HeatingStatus, applied to the zone 2 views and attributes.
	 */
	private void setZone2HeatingStatus(){
		//flame
		if (z2heatstatus.equals("1")) {
			imgFlameSwitch2.setVisibility(View.VISIBLE);
			imgFlameSwitch2.setBackgroundResource(R.drawable.flame);
		} else {
			imgFlameSwitch2.setVisibility(View.GONE);
		}
		
		if (z2runningmode.equals("0")) {
			imgLeafSwitch2.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
			txtHeatingSwitch2.setText(R.string.H_AUTO); 
		} else {
			imgLeafSwitch2.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
			txtHeatingSwitch2.setText(R.string.H_H); 
		}		
		if (esstatus.equals("1")) {
			imgLeafSwitch2.setVisibility(View.VISIBLE);
			txtHeatingSwitch2.setText(R.string.H_H);
		} else {
			
			if (z2runningmode.equals("1")) {
				imgLeafSwitch2.setVisibility(View.VISIBLE);						
			} else {
				imgLeafSwitch2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Cooling counterpart of setZone1HeatingStatus: same mode and esstatus rules, but a fan
	 * drawable and the C_ strings.
	 */
	private void setZone1CoolingStatus(){
		if (z1heatstatus.equals("1")) { //fan
			imgFlameSwitch1.setVisibility(View.VISIBLE);
			imgFlameSwitch1.setBackgroundResource(R.drawable.cooling_screens_fan);
		} else {
			imgFlameSwitch1.setVisibility(View.GONE);
		}
		
		if (z1runningmode.equals("0")) {
			imgLeafSwitch1.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
			txtHeatingSwitch1.setText(R.string.C_AUTO); 
		} else {
			imgLeafSwitch1.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
			txtHeatingSwitch1.setText(R.string.C_H); 
		}		
		
		if (esstatus.equals("1")) {
			imgLeafSwitch1.setVisibility(View.VISIBLE);
			txtHeatingSwitch1.setText(R.string.C_H);
		} else {			
			if (z1runningmode.equals("1")) {
				imgLeafSwitch1.setVisibility(View.VISIBLE);			
			} else {
				imgLeafSwitch1.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Zone 2 version of the cooling rules, matching setZone1CoolingStatus.
	 */
	private void setZone2CoolingStatus(){
		if (z2heatstatus.equals("1")) { //fan
			imgFlameSwitch2.setVisibility(View.VISIBLE);
			imgFlameSwitch2.setBackgroundResource(R.drawable.cooling_screens_fan);
		} else {
			imgFlameSwitch2.setVisibility(View.GONE);
		}
		
		if (z2runningmode.equals("0")) {
			imgLeafSwitch2.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
			txtHeatingSwitch2.setText(R.string.C_AUTO); 
		} else {
			imgLeafSwitch2.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
			txtHeatingSwitch2.setText(R.string.C_H); 
		}		
		
		if (esstatus.equals("1")) {
			imgLeafSwitch2.setVisibility(View.VISIBLE);
			txtHeatingSwitch2.setText(R.string.C_H);
		} else {			
			if (z2runningmode.equals("1")) {
				imgLeafSwitch2.setVisibility(View.VISIBLE);			
			} else {
				imgLeafSwitch2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Option 0 draws heating or cooling status by systemmode (0 heat, anything else cool); option
	 * 1 hides both icons and shows the off text; any other option leaves the zone's icons and text
	 * as they were.
	 */
	private void
	setTempStatus_zone1() {
		showFrostView_Zone1();
		
		if (z1option.equals("0")) {
			if (systemmode.equals("0")) {// Heat
				setZone1HeatingStatus();
			} else {
				setZone1CoolingStatus();
			}
		} else if (z1option.equals("1") ) {
			imgLeafSwitch1.setVisibility(View.GONE);
			imgFlameSwitch1.setVisibility(View.GONE);
			
			if (systemmode.equals("0")) {// Heat
				txtHeatingSwitch1.setText(R.string.H_OFF);
			} else {
				txtHeatingSwitch1.setText(R.string.C_OFF);
			}
		}
	}

	/**
	 * Zone 2 version of setTempStatus_zone1, with the same option and mode rules.
	 */
	private void setTempStatus_zone2() {
		showFrostView_Zone2();
		
		if (z2option.equals("0")) {
			if (systemmode.equals("0")) {// Heat
				setZone2HeatingStatus();
			} else {
				setZone2CoolingStatus();
			}			
		} else if (z2option.equals("1")) {
			imgLeafSwitch2.setVisibility(View.GONE);
			imgFlameSwitch2.setVisibility(View.GONE);
			
			if (systemmode.equals("0")) {// Heat
				txtHeatingSwitch2.setText(R.string.H_OFF);
			} else {
				txtHeatingSwitch2.setText(R.string.C_OFF);
			}			
		}
	}

	private void showHotWaterInfo() {	
		// The waves start from the heat status, and the mode below may then override them.
		if (hwheatstatus.equals("1")) {
			imgWaves.setVisibility(View.VISIBLE);
		} else {
			imgWaves.setVisibility(View.GONE);
		}
		
		// Any boost value other than 0 shows S_BOOST whatever hwmode is; with no boost, mode 2
		// forces the waves on and mode 3 forces them off, so heat status 0 with mode 2 still shows
		// waves.
		if (hwboosthours.equals("0")) {
			if ("0".equals(hwmode)) {
				txtHotWaterSwitch.setText(R.string.S_AUTO);
			} else if ("1".equals(hwmode)) {
				txtHotWaterSwitch.setText(R.string.S_ONCE);
			} else if ("2".equals(hwmode)) {
				txtHotWaterSwitch.setText(R.string.S_CONT);
				
				imgWaves.setVisibility(View.VISIBLE);
				
			} else if ("3".equals(hwmode)) {
				txtHotWaterSwitch.setText(R.string.S_OFF);

				imgWaves.setVisibility(View.GONE);
			}	
		} else {
			txtHotWaterSwitch.setText(R.string.S_BOOST);
		}
	}

	
	private String getAttributeValue(String key) {
		// Every attribute read goes through CommandManagement's device value list lookup.
		return CommandManagement.getValueFromDevValueList(key);
	}

	private void getAllAttributeValue() {
		esstatus 		= getAttributeValue(Msg.ATR.esstatus.toString());
		systemmode 		= getAttributeValue(Msg.ATR.systemmode.toString());
		systype 		= getAttributeValue(Msg.ATR.systype.toString());

		// Reads only the attributes this system type uses; fields for the other layouts keep
		// earlier values, which are null until first read.
		if (systype.equals("0")) {
			z1runningmode 	= getAttributeValue(Msg.ATR.z1runningmode.toString());		
			z1option 		= getAttributeValue(Msg.ATR.z1option.toString());
			z1heatstatus 	= getAttributeValue(Msg.ATR.z1heatstatus.toString());		
			z1frost 		= getAttributeValue(Msg.ATR.z1frost.toString());
			tempunit 		= getAttributeValue(Msg.ATR.tempunit.toString());
			z1roomtemp 		= getAttributeValue(Msg.ATR.z1roomtemp.toString());
		} else if (systype.equals("1")) {
			z1runningmode 	= getAttributeValue(Msg.ATR.z1runningmode.toString());		
			z1option 		= getAttributeValue(Msg.ATR.z1option.toString());
			z1heatstatus 	= getAttributeValue(Msg.ATR.z1heatstatus.toString());
			z1roomtemp 		= getAttributeValue(Msg.ATR.z1roomtemp.toString());		
			z1frost 		= getAttributeValue(Msg.ATR.z1frost.toString());
			
			z2runningmode 	= getAttributeValue(Msg.ATR.z2runningmode.toString());		
			z2option 			= getAttributeValue(Msg.ATR.z2option.toString());
			z2heatstatus 	= getAttributeValue(Msg.ATR.z2heatstatus.toString());
			z2roomtemp 		= getAttributeValue(Msg.ATR.z2roomtemp.toString());		
			z2frost 		= getAttributeValue(Msg.ATR.z2frost.toString());
		
			tempunit 		= getAttributeValue(Msg.ATR.tempunit.toString());
		} else if (systype.equals("2")) {
			z1runningmode 	= getAttributeValue(Msg.ATR.z1runningmode.toString());		
			z1option 		= getAttributeValue(Msg.ATR.z1option.toString());
			z1heatstatus 	= getAttributeValue(Msg.ATR.z1heatstatus.toString());
			z1roomtemp 		= getAttributeValue(Msg.ATR.z1roomtemp.toString());		
			z1frost 		= getAttributeValue(Msg.ATR.z1frost.toString());
			tempunit 		= getAttributeValue(Msg.ATR.tempunit.toString());
			
			hwmode	 		= getAttributeValue(Msg.ATR.hwmode.toString());
			hwboosthours	= getAttributeValue(Msg.ATR.hwboosthours.toString());
			hwheatstatus	= getAttributeValue(Msg.ATR.hwheatstatus.toString());			
		}
	}

	/**
	 * Created with the activity, so it handles messages on the main thread, and every view update
	 * from polling happens here.
	 */
	Handler zoneHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			// Any exception while reading or drawing is printed and ends only this update; the
			// next poll tries again.
			try{
				if ( msg.what==MSG_GET_VALUE_LIST){
					getAllAttributeValue();
					displayZone4SystemType();
					showHolidayIcon();	
				}
				super.handleMessage(msg);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Touches no views; it stores the data and posts to zoneHandler so drawing happens on the main
	 * thread.
	 */
	ArrayentResponseListener gListener = new ArrayentResponseListener() {
		@Override
		public void onSuccess(String cmd, Hashtable<String,Object> result) {
			Message msg = new Message();
			// Only a getDeviceValueList reply sets the message code and replaces
			// DeviceListActivity.deviceValueList; other replies still post a message, which the
			// handler acts on only if its code matches MSG_GET_VALUE_LIST.
			if (cmd.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())){
				msg.what = MSG_GET_VALUE_LIST;
				DeviceListActivity.deviceValueList = result;
			}			
			zoneHandler.sendMessage(msg);
		}

		// Failures are ignored; the screen keeps the last values and the next poll retries.
		@Override
		public void onRequestFault(String cmd, String errorCode,
				String errorId) {
		}
	};

	@Override
	public void onClick(View v) {
		// Each box is drawn pressed and opens its detail screen; zones pass roomType z1room or
		// z2room to CurrentTemp, while hot water opens HotWaterActivity with no extras.
		if (v.getId() == layoutZone1.getId()) {
			try {
				layoutZone1.setBackgroundResource(R.drawable.zone_box1_down);					
				
				Bundle bundle = new Bundle();
				bundle.putString("roomType", "z1room");
				Intent intent = new Intent(this, CurrentTemp.class);	
				intent.putExtras(bundle);	
				startActivity(intent);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (v.getId() == layoutZone2.getId()) {
			try {
				layoutZone2.setBackgroundResource(R.drawable.zone_box2_down);					
								
				Bundle bundle = new Bundle();
				bundle.putString("roomType", "z2room");
				Intent intent = new Intent(this, CurrentTemp.class);	
				intent.putExtras(bundle);	
				startActivity(intent);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (v.getId() == layoutWater.getId()) {
			try {
				layoutWater.setBackgroundResource(R.drawable.zone_box2_down);					
								
				Intent intent = new Intent(this, HotWaterActivity.class);	
				startActivity(intent);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * params[0] is never read; only params[1] picks the command, and the reply arrives through
	 * gListener rather than the task result, which is always null.
	 */
	class ArrayentDataTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {			
			String cmd = params[1];
			
			if (Msg.CMD.getDeviceValueList.toString().equals(cmd)){
				ArrayentMsgManager.getDeviceValueList(gListener, Msg.devId);
			} 
			
			return null;
		}
	}
}
