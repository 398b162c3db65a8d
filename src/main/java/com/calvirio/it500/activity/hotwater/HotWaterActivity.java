/*
 * Shows and controls a hot-water device: its mode (auto, once, continuous, off), boost hours,
 * heating indicator and today's schedule. A background TimeThread asks for the full device value
 * list about once a minute, and button clicks send set requests through DataTask and
 * SetMultiDataTask. Each reply reaches the shared listener, which turns it into a Message for the
 * handler. The handler then redraws the screen from the string fields and the device value list.
 * startTimer must run in onStart and stopTimer in onStop so that only one polling thread keeps
 * running while the screen is visible.
 */
package com.calvirio.it500.activity.hotwater;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.TempBaseActivity;
import com.calvirio.it500.activity.currenttempset.CurrentTempSet;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.tempset.TempSet;
import com.calvirio.it500.adapter.CommonArrayAdapter;
import com.calvirio.it500.adapter.UnitArrayAdapter;
import com.calvirio.it500.constant.HolidayConstant;
import com.calvirio.it500.constant.UnitConstant;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.manager.Msg.ATR;
import com.calvirio.it500.manager.Msg.CMD;
import com.calvirio.it500.ntp.NtpClient;

import java.util.Hashtable;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * HW mode
 * 
 */
public class HotWaterActivity extends TempBaseActivity {

	private ImageView ivTempStatus;
	private TextView mImageHotwaterSwitch;
	private ImageView mImageWaves;
	private Button mbtnAuto;
	private Button mbtnOnce;
	private Button mbtnContinuous;
	private Button mbtnOff;
	private Button mbtnWeeklyDetail;
	private Button mbtnBoostDone;
	private Button mbtnBoostCancel;
	private WheelView mWheelProgram;
	private WheelView mWheelTime;
	private WheelView mWheelOnOff;
	private WheelView mWheelBoost;

	/**
	 * The polling thread that is current. A TimeThread keeps looping only while it is still the
	 * thread stored here, so replacing or nulling this field ends older threads.
	 */
	private volatile TimeThread mTimeThread;
	/**
	 * Mode code as sent to and read from the device: "0" auto, "1" once, "2" continuous, "3" off,
	 * matching the four mode buttons.
	 */
	private String hotWaterMode; // System mode
	/**
	 * Boost length in hours, kept as a decimal string ("0" means no boost); it must parse as an
	 * int wherever the handler redraws.
	 */
	private String boostHours;
	private String hwStatus; // heating status, yes or no
	private String sType;
	private boolean isBoostSetChecked; // if boostSet is checked
	private int mCurrentItem;

	/**
	 * Boost value waiting for its set request to finish; the listener copies it into boostHours
	 * only when the SET_HW_STATUS reply arrives.
	 */
	private String tempBoostHour;
	private String tempHWStatus;
	/**
	 * Message.what codes that the listener posts and the handler switches on; the value-list code
	 * comes from the base activity.
	 */
	private final int MSG_GET_HW_MODE = 1001;
	private final int MSG_GET_BOOST_HOURS = 1002;
	private final int MSG_HW_STATUS = 1004;

	/**
	 * Records the chosen mode code before sending it, so the hwmode reply can redraw the buttons
	 * from hotWaterMode.
	 */
	View.OnClickListener btnHWModeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mbtnAuto) {
				hotWaterMode = "0";
			} else if (v == mbtnOnce) {
				hotWaterMode = "1";
			} else if (v == mbtnContinuous) {
				hotWaterMode = "2";
			} else if (v == mbtnOff) {
				hotWaterMode = "3";
			}
			setAttribute("set", Msg.ATR.hwmode.toString(), hotWaterMode);
		}
	};
	
	/**
	 * Wheel is scrolling
	 */
	OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Only mWheelTime carries this listener; when its scroll stops, all three schedule
			// wheels snap to the same row so program, time and on/off stay aligned.
			int currentItem = wheel.getCurrentItem();
			mWheelProgram.setCurrentItem(currentItem);
			mWheelTime.setCurrentItem(currentItem);
			mWheelOnOff.setCurrentItem(currentItem);
		}
	};

	OnWheelChangedListener mOnWheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Moving the boost wheel shows Done and hides Cancel, so a new value has to be
			// confirmed; the three schedule wheels only record the row.
			if (wheel == mWheelBoost) {
				mbtnBoostDone.setVisibility(View.VISIBLE);
				mbtnBoostCancel.setVisibility(View.GONE);
			} else {
				mCurrentItem = newValue;
			}
		}
	};

	private String mHourFormat = "0";

	/**
	 * Six schedule slots, two per program: slot j is program[j] switching onoff[j], for example
	 * slot 3 is program "2" OFF.
	 */
	private String[] program = { "1", "1", "2", "2", "3", "3" };
	private String[] onoff = { "ON", "OFF", "ON", "OFF", "ON", "OFF" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotwater);
		initWidget();
		initEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();

		setIconIndicate(0);

		// Each start makes a new polling thread; an older thread still sleeping sees that
		// mTimeThread changed and exits after its current wait.
		startTimer();
	}

	@Override
	protected void onStop() {
		LogUtil.trace(Log.VERBOSE, "HotWaterActivity onStop");
		stopTimer();
		super.onStop();
	}

	private void startTimer() {
		allLoop = true;
		mTimeThread = new TimeThread();
		mTimeThread.start();
	}

	private void stopTimer() {
		// Clearing both the flag and the thread reference stops the loop within about one second
		// of sleep.
		allLoop = false;
		mTimeThread = null;
	}

	/**
	 * display hot water mode
	 */
	private void showHotwaterMode(int value) {
		// Resets all four buttons to their plain backgrounds, then highlights one. Any value other
		// than 0, 1 or 2 is shown as off. Waves are forced on for continuous and off for off, but
		// left untouched for auto and once.
		LogUtil.trace(Log.VERBOSE, "hotwater mode = " + value);
		setButtonTextColor(true);
		mbtnAuto.setBackgroundResource(R.drawable.auto);
		mbtnOnce.setBackgroundResource(R.drawable.once);
		mbtnContinuous.setBackgroundResource(R.drawable.cont);
		mbtnOff.setBackgroundResource(R.drawable.off);

		if (value == 0) {
			mbtnAuto.setBackgroundResource(R.drawable.auto_green);
		} else if (value == 1) {
			mbtnOnce.setBackgroundResource(R.drawable.once_green);
		} else if (value == 2) {
			mbtnContinuous.setBackgroundResource(R.drawable.cont_green);
			mImageWaves.setVisibility(View.VISIBLE);
		} else {
			mbtnOff.setBackgroundResource(R.drawable.off_green);
			mImageWaves.setVisibility(View.INVISIBLE);
		}

	}

	private void setButtonTextColor(boolean flag) {
		if (flag) {
			mbtnAuto.setTextColor(getResources().getColor(R.color.it_white));
			mbtnOnce.setTextColor(getResources().getColor(R.color.it_white));
			mbtnContinuous.setTextColor(getResources()
					.getColor(R.color.it_white));
			mbtnOff.setTextColor(getResources().getColor(R.color.it_white));
		} else {
			mbtnAuto.setTextColor(getResources().getColor(R.color.it_grey));
			mbtnOnce.setTextColor(getResources().getColor(R.color.it_grey));
			mbtnContinuous.setTextColor(getResources()
					.getColor(R.color.it_grey));
			mbtnOff.setTextColor(getResources().getColor(R.color.it_grey));
		}
	}

	private void showBoostHours(int v) {

		showBoostHours1();

		showBoostWheelView(v);

		showButtonView();
	}

	private void showBoostWheelView(int v) {
		// Boost is offered only outside holiday (flag 1) and outside continuous mode. In those
		// cases the wheel gets a single blank entry and is disabled; otherwise it lists 0 to 9
		// hours. With a blank wheel, setCurrentItem(v) has only one row to land on.
		if (hotWaterMode != null) {
			String[] values = null;

			// Holiday status
			if (HolidayConstant.getHolidayFlag() == 1) {
				values = new String[] { "" };
				mWheelBoost.setEnabled(false);
			} else {
				if (!"2".equals(hotWaterMode)) {
					mWheelBoost.setEnabled(true);
					values = new String[] { "0", "1", "2", "3", "4", "5", "6",
							"7", "8", "9" };
				} else {
					values = new String[] { "" };
					mWheelBoost.setEnabled(false);
				}
			}

			mWheelBoost.setViewAdapter(new ArrayWheelAdapter<String>(
					currentActivity, values));
			mWheelBoost.setCurrentItem(v);
		}
	}

	/**
	 * Decides which boost button shows. In continuous mode, or with zero boost, Cancel is
	 * INVISIBLE (keeps its space) and Done is GONE. A running boost shows Cancel. Nothing changes
	 * while the mode or boost value is still null.
	 */
	private void showButtonView() {
		if (hotWaterMode != null) {
			if (!"2".equals(hotWaterMode)) {
				if (boostHours != null) {
					if ("0".equals(boostHours)) {
						mbtnBoostDone.setVisibility(View.GONE);
						mbtnBoostCancel.setVisibility(View.INVISIBLE);
					} else {
						mbtnBoostDone.setVisibility(View.GONE);
						mbtnBoostCancel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				mbtnBoostDone.setVisibility(View.GONE);
				mbtnBoostCancel.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showHWHeatingStauts() {
		// Waves show only when the device reports "1"; later steps in getAllAttributeValue may
		// override this.
		if ("1".equals(hwStatus)) {
			mImageWaves.setVisibility(View.VISIBLE);
		} else {
			mImageWaves.setVisibility(View.INVISIBLE);
		}
	}

	private void showBoostHours1() {
		// With no boost, the label names the current mode. Any boost above "0" replaces it with
		// the BOOST text and forces the waves on.
		if (boostHours != null) {
			if ("0".equals(boostHours)) {
				if (hotWaterMode != null) {
					mImageHotwaterSwitch.setVisibility(View.VISIBLE);
					if ("0".equals(hotWaterMode)) {
						mImageHotwaterSwitch.setText(getResources().getText(
								R.string.S_AUTO));
					} else if ("1".equals(hotWaterMode)) {
						mImageHotwaterSwitch.setText(getResources().getText(
								R.string.S_ONCE));
					} else if ("2".equals(hotWaterMode)) {
						mImageHotwaterSwitch.setText(getResources().getText(
								R.string.S_CONT));
					} else {
						mImageHotwaterSwitch.setText(getResources().getText(
								R.string.S_OFF));
					}
				}
			} else {
				mImageHotwaterSwitch.setVisibility(View.VISIBLE);
				mImageHotwaterSwitch.setText(getResources().getText(
						R.string.S_BOOST));
				mImageWaves.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showHwSchedule(String values) {
		// values holds two characters per slot, hour then minute, each read as a single digit by
		// subtracting '0'. For example "75" gives 7:05 in 12H and 07:05 in 24H.
		if (values != null && !"".equals(values)) {

			int len = values.length();
			int j = 0;
			// currentProgramIndex ends as the last slot whose start is earlier than the NtpClient
			// time. Example: slots at 6:00 and 9:00 with the time 8:00 give index 0. If every slot
			// is later, it stays 5.
			currentProgramIndex = 5;
			try {
				for (int i = 0; i < len;) {
					int h = values.charAt(i) - 48;
					int m = values.charAt(i + 1) - 48;

					if (NtpClient.hour > h) {
						currentProgramIndex = j;
					} else if (NtpClient.hour == h) {
						if (NtpClient.minute > m) {
							currentProgramIndex = j;
						}
					}

					// mHourFormat "0" is 12H (see below): the hour has no padding here, and
					// UnitConstant then builds times_show for display.
					if ("0".equals(mHourFormat)) {
						times[j] = String.format("%d:%02d", h, m);
					} else {
						times[j] = String.format("%02d:%02d", h, m);
					}

					i = i + 2;
					j++;

				}

				times_show = UnitConstant
						.getExchageHourFormat(times, mHourFormat);
			} catch (Exception e) {
				// A failure while parsing, for example an odd-length string, is only logged; the
				// wheels are still built from whatever slots were filled.
				e.printStackTrace();
			}

			@SuppressWarnings("rawtypes")
			CommonArrayAdapter program_adapter = new CommonArrayAdapter(
					currentActivity, program, currentProgramIndex, 0);
			mWheelProgram.setViewAdapter(program_adapter);

			// 12H uses UnitArrayAdapter on the converted times_show; 24H shows the raw times with
			// CommonArrayAdapter. All three adapters receive currentProgramIndex.
			if ("0".equals(mHourFormat)) // 12H
			{
				@SuppressWarnings("rawtypes")
				UnitArrayAdapter time_adapter = new UnitArrayAdapter(
						currentActivity, times_show, currentProgramIndex, 0);
				mWheelTime.setViewAdapter(time_adapter);
			} else {
				@SuppressWarnings("rawtypes")
				CommonArrayAdapter time_adapter = new CommonArrayAdapter(
						currentActivity, times, currentProgramIndex, 0);
				mWheelTime.setViewAdapter(time_adapter);
			}

			@SuppressWarnings("rawtypes")
			CommonArrayAdapter onoff_adapter = new CommonArrayAdapter(
					currentActivity, onoff, currentProgramIndex, 0);
			mWheelOnOff.setViewAdapter(onoff_adapter);

			LogUtil.trace(Log.VERBOSE, "currentProgramIndex = "
					+ currentProgramIndex);

			// All three wheels open on the active slot, which is also the only row whose click
			// opens the editor.
			mWheelProgram.setCurrentItem(currentProgramIndex);
			mWheelTime.setCurrentItem(currentProgramIndex);
			mWheelOnOff.setCurrentItem(currentProgramIndex);
		}
	}

	/**
	 * get hot water schedule
	 * 
	 * @param hwStype
	 * @return
	 */
	private String getHwSchedule(String hwStype) {
		String result = "";
		// NtpClient.dayofWeek runs from 1 (Sunday) to 7 (Saturday). selectedDay records which
		// day's table was read, and startTempSetActivity uses it. For example, schedule type "1"
		// on a Sunday reads hwsat and sets selectedDay to 7.
		selectedDay = NtpClient.dayofWeek;
		if ("0".equals(hwStype)) // All days
		{
			selectedDay = 2;// monday
			result = getAttributeValue(ATR.hwmon.toString());
		} else if ("1".equals(hwStype)) // week day and weekend
		{
			if (NtpClient.dayofWeek == 7 || NtpClient.dayofWeek == 1) // sat and
																		// sun
			{
				selectedDay = 7;// sat
				result = getAttributeValue(ATR.hwsat.toString());
			} else // other day
			{
				selectedDay = 2;// monday
				result = getAttributeValue(ATR.hwmon.toString());
			}
		} else // each day
		{
			if (NtpClient.dayofWeek == 2) // mon
			{
				result = getAttributeValue(ATR.hwmon.toString());

			} else if (NtpClient.dayofWeek == 3) // tue
			{
				result = getAttributeValue(ATR.hwtue.toString());

			} else if (NtpClient.dayofWeek == 4) // wed
			{
				result = getAttributeValue(ATR.hwwed.toString());

			} else if (NtpClient.dayofWeek == 5) // thu
			{
				result = getAttributeValue(ATR.hwthu.toString());

			} else if (NtpClient.dayofWeek == 6) // fri
			{
				result = getAttributeValue(ATR.hwfri.toString());

			} else if (NtpClient.dayofWeek == 7) // sat
			{
				result = getAttributeValue(ATR.hwsat.toString());

			} else if (NtpClient.dayofWeek == 1) // sun
			{
				// For the per-day type, selectedDay keeps the real weekday set at the top.
				result = getAttributeValue(ATR.hwsun.toString());

			}
		}
		return result;
	}

	private void initWheelView() {
		// Each schedule wheel is registered with the scrollers of the other two, so dragging any
		// one moves all three together.
		mWheelProgram.addOtherScroller(mWheelTime.getScroller());
		mWheelProgram.addOtherScroller(mWheelOnOff.getScroller());
		mWheelProgram.setVisibleItems(3);

		mWheelTime.addOtherScroller(mWheelProgram.getScroller());
		mWheelTime.addOtherScroller(mWheelOnOff.getScroller());
		mWheelTime.setVisibleItems(3);

		mWheelOnOff.addOtherScroller(mWheelTime.getScroller());
		mWheelOnOff.addOtherScroller(mWheelProgram.getScroller());
		mWheelOnOff.setVisibleItems(3);

		mWheelTime.addScrollingListener(mOnWheelScrollListener);
		// Clicks go to mWheelClickedListener, and changes on every wheel, boost included, go to
		// mOnWheelChangedListener.
		mWheelProgram.addClickingListener(mWheelClickedListener);
		mWheelTime.addClickingListener(mWheelClickedListener);
		mWheelOnOff.addClickingListener(mWheelClickedListener);

		mWheelProgram.addChangingListener(mOnWheelChangedListener);
		mWheelTime.addChangingListener(mOnWheelChangedListener);
		mWheelOnOff.addChangingListener(mOnWheelChangedListener);
		mWheelBoost.addChangingListener(mOnWheelChangedListener);
	}

	private void initWidget() {
		ivTempStatus = (ImageView) findViewById(R.id.image_suitcase);
		mImageHotwaterSwitch = (TextView) findViewById(R.id.image_is_on_off);
		mImageWaves = (ImageView) findViewById(R.id.image_wavs);
		mbtnAuto = (Button) findViewById(R.id.btn_select_auto);
		mbtnOnce = (Button) findViewById(R.id.btn_select_once);
		mbtnContinuous = (Button) findViewById(R.id.btn_select_continuous);
		mbtnOff = (Button) findViewById(R.id.btn_select_off);
		mbtnWeeklyDetail = (Button) findViewById(R.id.btn_weekly_detail);
		mbtnBoostDone = (Button) findViewById(R.id.btn_boost_done);
		mbtnBoostCancel = (Button) findViewById(R.id.btn_boost_cancel);

		mWheelProgram = (WheelView) findViewById(R.id.wheel_program);
		mWheelTime = (WheelView) findViewById(R.id.wheel_time);
		mWheelOnOff = (WheelView) findViewById(R.id.wheel_on_off);
		mWheelBoost = (WheelView) findViewById(R.id.wheel_boost);

		initWheelView();
	}

	private void initEvent() {
		mbtnAuto.setOnClickListener(btnHWModeListener);
		mbtnOnce.setOnClickListener(btnHWModeListener);
		mbtnContinuous.setOnClickListener(btnHWModeListener);
		mbtnOff.setOnClickListener(btnHWModeListener);

		mbtnBoostDone.setOnClickListener(btnBoostSetListener);
		mbtnBoostCancel.setOnClickListener(btnBoostSetListener);

		// Opens the weekly schedule screen, passing the hw room type, schedule type, hour format
		// and temperature unit.
		mbtnWeeklyDetail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("roomType", "hw");
				bundle.putString("sType", sType);
				bundle.putString("hrType", mHourFormat);
				bundle.putString("tempUnit", tempUnit);

				Intent intent = new Intent(HotWaterActivity.this,
						CurrentTempSet.class);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	/**
	 * jump to tempSet activity
	 */
	private void startTempSetActivity() {
		// selectedDay is 1 to 7, so selectedDay - 1 indexes hwGetDayCmd from 0; getHwSchedule must
		// have run first to set it.
		String msg = hwGetDayCmd[selectedDay - 1];
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		bundle.putString("roomType", "hw");
		bundle.putString("hrType", mHourFormat);
		bundle.putString("scheduleType", sType);
		bundle.putString("tempUnit", tempUnit);
		bundle.putInt("day", selectedDay);
		bundle.putSerializable("times", times);
		bundle.putSerializable("times_show", times_show);
		// The active slot's ON/OFF label is sent under the temperature key, together with its
		// program number and index.
		bundle.putSerializable("temperature", new String[] { onoff[currentProgramIndex] });
		bundle.putInt("index", currentProgramIndex);
		bundle.putString("program", program[currentProgramIndex]);
		bundle.putInt("current", 0);
		bundle.putBoolean("setFlag", true);
		Intent intent = new Intent(this, TempSet.class);
		intent.putExtras(bundle);
		// Opened with request code 100.
		startActivityForResult(intent, 100);
	}


	View.OnClickListener btnBoostSetListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Done sends the wheel row as the hour count; Cancel sends "0" and resets the wheel.
			// The value goes into a one-entry table sent under the SET_HW_STATUS message name.
			tempBoostHour = "0";
			tempHWStatus = "0";
			if (v == mbtnBoostDone) {
				tempBoostHour = mWheelBoost.getCurrentItem() + "";
			} else if (v == mbtnBoostCancel) {
				tempBoostHour = "0";
				mWheelBoost.setCurrentItem(0);
			}

			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.hwboosthours.toString(), tempBoostHour);

			setMultiAttribute(SET_HW_STATUS, hTable);
		}
	};

	private void setMultiAttribute(String msgName,
			Hashtable<String, Object> hTable) {
		SetMultiDataTask setData = new SetMultiDataTask();
		setData.execute(msgName, hTable);
	}

	private void showHolidayStatus() {
		String holidayOption = getAttributeValue(ATR.holidayoption.toString());
		if ("1".equals(holidayOption)) {
			int holidayFlag = HolidayConstant.getHolidayFlag();
			if (holidayFlag == 1) {
				ivTempStatus.setVisibility(View.VISIBLE);
				ivTempStatus
						.setBackgroundResource(R.drawable.screen9_suitcase_yellow);
			} else if (holidayFlag == 2) {
				ivTempStatus.setVisibility(View.VISIBLE);
				ivTempStatus.setBackgroundResource(R.drawable.screen_9_suitcase);
			} else {
				ivTempStatus.setVisibility(View.INVISIBLE);
			}
		} else {
			ivTempStatus.setVisibility(View.INVISIBLE);
		}
	}

	private void setButtonStatus4Holiday() {
		int holidayFlag = HolidayConstant.getHolidayFlag();
		if (holidayFlag == 1) {
			mbtnAuto.setEnabled(false);
			mbtnOnce.setEnabled(false);
			mbtnContinuous.setEnabled(false);
			mbtnOff.setEnabled(false);
			mWheelBoost.setEnabled(false);

			mImageWaves.setVisibility(View.INVISIBLE);
			setButtonTextColor(false);
			mImageHotwaterSwitch.setText(getResources().getText(R.string.S_OFF));
		} else {
			mbtnAuto.setEnabled(true);
			mbtnOnce.setEnabled(true);
			mbtnContinuous.setEnabled(true);
			mbtnOff.setEnabled(true);
			mWheelBoost.setEnabled(true);
			setButtonTextColor(true);
		}
	}

	private void getAllAttributeValue() {
		// Rereads every attribute from the device value list, then redraws. The order matters. The
		// waves are set first, mode 2 or 3 then forces them, and a running boost forces them on.
		// The holiday step runs last, so holiday flag 1 overrides the rest: it hides the waves,
		// shows OFF and greys the buttons.
		tempUnit = getAttributeValue(ATR.tempunit.toString());
		mHourFormat = getAttributeValue(ATR.hourformat.toString());
		boostHours = getAttributeValue(ATR.hwboosthours.toString());
		hotWaterMode = getAttributeValue(ATR.hwmode.toString());
		sType = getAttributeValue(ATR.hwstype.toString());
		hwStatus = getAttributeValue(ATR.hwheatstatus.toString());

		showHolidayStatus();

		showHWHeatingStauts();

		// Integer.parseInt throws NumberFormatException if the mode or boost attribute is null or
		// not numeric.
		showHotwaterMode(Integer.parseInt(hotWaterMode));

		showBoostHours(Integer.parseInt(boostHours));

		String scheduleValues = getHwSchedule(sType);
		showHwSchedule(scheduleValues);

		setButtonStatus4Holiday();
	}

	private String getAttributeValue(String name) {
		return CommandManagement.getValueFromDevValueList(name);
	}

	private Handler handler = new Handler() {
		// The handler is created with the activity, so its messages run on the main thread, where
		// the views can be changed safely.
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case MSG_GET_HW_MODE:
				showHWHeatingStauts();
				showHotwaterMode(msg.arg1);
				// After a mode change the boost area is redrawn too, because continuous mode
				// disables the boost wheel.
				showBoostHours(Integer.parseInt(boostHours));
				break;
			case MSG_GET_BOOST_HOURS:
				showBoostHours(msg.arg1);
				break;

			case MSG_GET_VALUE_LIST:
				getAllAttributeValue();
				break;
			case MSG_HW_STATUS:
				showBoostHours(Integer.parseInt(boostHours));
				break;
			}
		}
	};

	private void setAttribute(String tag, String attribute, String value) {
		// Parameters are (tag, attribute, value); for a "get" the third one is the command name.
		new DataTask().execute(tag, attribute, value);
	}

	class DataTask extends AsyncTask<String, String, String> {

		/**
		 * Override this method to perform a computation on a background thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			String tag = params[0];
			// "get" supports only the device value list command, and "set" sends one attribute and
			// value; any other tag sends nothing.
			if (tag.equals("get")) {
				String cmd = params[2];
				if (CMD.getDeviceValueList.toString().equals(cmd)) {
					ArrayentMsgManager.getDeviceValueList(listener, Msg.devId);
				}
			} else if (tag.equals("set")) {
				// set
				ArrayentMsgManager.setDeviceAttribute(params[1], params[2],
						HotWaterActivity.this.listener);
			}

			return null;
		}

	}

	class SetMultiDataTask extends AsyncTask<Object, String, String> {

		/**
		 * Override this method to perform a computation on a background thread.
		 */
		@Override
		protected String doInBackground(Object... params) {
			// Parameters are the reply message name followed by the attribute table.
			String cmd = params[0].toString();
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> hTable = (Hashtable<String, Object>) params[1];
			ArrayentMsgManager.setMultiDeviceAttributes2(cmd, hTable,
					HotWaterActivity.this.listener);
			return null;
		}

	}

	OnWheelClickedListener mWheelClickedListener = new OnWheelClickedListener() {

		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			// Only a click on the active slot opens the editor; clicks on other rows are ignored.
			if (itemIndex == currentProgramIndex) {
				startTempSetActivity();
			}
		}

	};

	/**
	 * inner class for update device status each 60 second
	 * 
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			// Each pass sends one value-list request, then sleeps in one-second steps for up to 60
			// seconds. Between steps it checks allLoop, so stopTimer takes effect within about a
			// second.
			while (allLoop && mTimeThread == this) {
				new DataTask().execute("get", "all",
						CMD.getDeviceValueList.toString());

				int sleepTime = 1000; // 1s
				int totalTime = 0;
				boolean doLoop = true;
				do {
					try {
						Thread.sleep(sleepTime);
						totalTime = totalTime + sleepTime;
						doLoop = allLoop;
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends the current wait early; the outer loop then decides
						// whether to poll again.
						break;
					}
				} while ((doLoop) && (totalTime < 60000)); // till 60s

			}
		}
	}

	/**
	 * Shared between the UI thread and the polling thread, so it is volatile.
	 */
	private volatile boolean allLoop = false;

	private ArrayentResponseListener listener = new ArrayentResponseListener() {

		@Override
		public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
			// Turns each successful reply into one handler message, so redrawing happens on the
			// main thread.
			Message message = new Message();
			LogUtil.trace(Log.VERBOSE,
					"---------------------->>    msgName = " + msgName);
			if (msgName.equals(ATR.hwmode.toString())) {
				message.what = MSG_GET_HW_MODE;
				// hotWaterMode already holds the mode the user just sent, so the buttons show that
				// choice once the device acknowledges it.
				message.arg1 = Integer.parseInt(hotWaterMode);
			} else if (msgName.equals(ATR.hwboosthours.toString())) {
				// The confirmed boost is read back from the wheel position rather than from the
				// reply table.
				boostHours = mWheelBoost.getCurrentItem() + "";
				message.what = MSG_GET_BOOST_HOURS;
				message.arg1 = Integer.parseInt(boostHours);
			} else if (msgName.equalsIgnoreCase(CMD.getDeviceValueList
					.toString())) {
				message.what = MSG_GET_VALUE_LIST;
				// The fresh table is stored for the whole app before the handler rereads every
				// attribute.
				DeviceListActivity.deviceValueList = hTable;
			} else if (msgName.equals(SET_HW_STATUS)) {
				message.what = MSG_HW_STATUS;
				// Only now does the pending Done or Cancel value become the displayed boost.
				boostHours = tempBoostHour;
			} else {
				// Any other reply name falls back to a mode redraw.
				message.what = MSG_GET_HW_MODE;
				message.arg1 = Integer.parseInt(hotWaterMode);
			}
			handler.sendMessage(message);
		}

		@Override
		public void onRequestFault(String msgName, String errorCode,
				String errorMsg) {
		}
	};

	private String SET_HW_STATUS = "SET_HW_STATUS";

}
