/*
 * Shows a zone's six schedule slots (time plus temperature, or ON/OFF for hot water) and lets the
 * user switch the schedule mode between All, 5-2 and Individual and pick a day. While the screen
 * is visible, a TimeThread asks for the device value list through DataTask about once a minute.
 * The listener turns each response into a Handler message, and the handler re-reads the unit,
 * schedule type and hour format and redraws. Tapping a slot opens TempSet for a result. The
 * returned edit stops polling, is applied on screen, and is sent by Done, after which the app
 * moves to the hot water or current temperature screen.
 */
package com.calvirio.it500.activity.currenttempset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.TempBaseActivity;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.hotwater.HotWaterActivity;
import com.calvirio.it500.activity.tempset.TempSet;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

public class CurrentTempSet extends TempBaseActivity {
	private LinearLayout llCurrentTempset;
	private TextView txtSelected,txtDays;
	private Button btnAll, btn52, btnIndividual;
	
	private View viewDisAll, viewDis52, viewDisIndividual;

	private TextView txtTitleSchedule;

	/**
	 * llInfoNumId and viewRowId list the same ids, so llInfoNum[i] and viewRows[i] point at the
	 * same row view: the row that is clicked is also the row that gets highlighted.
	 */
	private final int[] llInfoNumId = { R.id.layout_num1, R.id.layout_num2,
			R.id.layout_num3, R.id.layout_num4, R.id.layout_num5,
			R.id.layout_num6 };
	private final int[] viewRowId = { R.id.layout_num1, R.id.layout_num2,
			R.id.layout_num3, R.id.layout_num4, R.id.layout_num5,
			R.id.layout_num6 };
	private final int[] tvIndexId = { R.id.view_index1, R.id.view_index2,
			R.id.view_index3, R.id.view_index4, R.id.view_index5,
			R.id.view_index6 };
	private final int[] tvTimesId = { R.id.view_time1, R.id.view_time2,
			R.id.view_time3, R.id.view_time4, R.id.view_time5, R.id.view_time6 };
	private final int[] tvTimesUnitId = { R.id.view_time1_unit,
			R.id.view_time2_unit, R.id.view_time3_unit, R.id.view_time4_unit,
			R.id.view_time5_unit, R.id.view_time6_unit };
	private final int[] tvTempsId = { R.id.view_temp1, R.id.view_temp2,
			R.id.view_temp3, R.id.view_temp4, R.id.view_temp5, R.id.view_temp6 };
	private LinearLayout[] llInfoNum = new LinearLayout[6];
	private TextView[] tvIndex = new TextView[6];
	private TextView[] tvTimes = new TextView[6];
	private TextView[] tvTimesUnit = new TextView[6];
	private TextView[] tvTemps = new TextView[6];
	private View[] viewRows = new View[6];

	/**
	 * The tag is the row index 0 to 5, set in init. The extra "current" is 0 when the tapped row
	 * is the running program and 2 otherwise. The result comes back in onActivityResult, which
	 * ignores the request code.
	 */
	View.OnClickListener DayInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int selectIndex = (Integer) v.getTag();
			Bundle b = getTempBundle();
			b.putString("program", indexNum[selectIndex]);
			b.putInt("index", selectIndex);
			b.putBoolean("setFlag", false);
			if (currentProgramIndex == selectIndex) {
				b.putInt("current", 0);
			} else {
				b.putInt("current", 2);
			}
			Intent intent = new Intent(CurrentTempSet.this, TempSet.class);
			intent.putExtras(b);
			startActivityForResult(intent, 100);
		}
	};

	
	private Button[] btnIndividualDay = new Button[7];
			
	private Button btn52Monday, btn52Sunday, btnDone;

	
	/**
	 * init tags the weekday button 1 and the weekend button 0, so adding one gives 2 or 1, the two
	 * values m52SelectDay treats as weekday and weekend.
	 */
	View.OnClickListener M52WeekDdayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	int day = (Integer)v.getTag();
			m52SelectDay(day + 1);
		}
	};
	
	/**
	 * Buttons are tagged 0 to 6, so the day passed on is 1 to 7, the same numbering
	 * individualSelectDay uses.
	 */
	View.OnClickListener IndividualWeekDayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int day = (Integer)v.getTag();
			individualSelectDay(day + 1);
		}
	};
	
	/**
	 * Chosen from roomType in initData: z1room, z2room or hw.
	 */
	private Msg.ATR atr_stype;

	/**
	 * These names go out with setMultiAttribute; the listener checks for SET_DONE to confirm the
	 * Done press.
	 */
	private String SET_ALL = "SET_ALL";
	private String SET_52 = "SET_52";
	private String SET_DONE = "SET_DONE";
	
	/**
	 * Codes for the handler's own cases, alongside the MSG_GET_DAYINFO and MSG_GET_VALUE_LIST
	 * cases it also handles.
	 */
	private static final int MSG_SEND_LIST_CMD = 2003;
	private static final int MSG_SAVE_DATA = 1015;
	private static final int MSG_DONE_SUCCESS = 1016;
	/**
	 * The listener only posts a message, so all view work happens in handleMessage. Any success
	 * that is neither the value list nor SET_DONE (the schedule type, SET_ALL or SET_52) posts
	 * MSG_SEND_LIST_CMD, which triggers a fresh fetch.
	 */
	ArrayentResponseListener listener = new ArrayentResponseListener() {

		@Override
		public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
			Message m = new Message();
			if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
				m.what = MSG_GET_VALUE_LIST;
				// The table is stored before the message is posted, so the handler reads the new
				// values.
				DeviceListActivity.deviceValueList = hTable;
			} else if (msgName.equals(SET_DONE)) {
				m.what = MSG_DONE_SUCCESS;
			}else {
				m.what = MSG_SEND_LIST_CMD;
			}
			handler.sendMessage(m);
		}

		// Faults are ignored, so after a failed request the screen keeps its old values until the
		// next poll.
		@Override
		public void onRequestFault(String msgName, String error, String fault) {
		}
	};

	
	/**
	 * Created as a field of the activity, so it runs on the main thread. onStart also hands it to
	 * the base class as tempHandler.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GET_DAYINFO) {
				refreshTextView();
			} else if (msg.what == MSG_GET_VALUE_LIST) {
				getAllAttributeValue();
				displayStype();
			} else if(msg.what == MSG_SEND_LIST_CMD){
				// Re-fetches after a successful set, so the screen shows what the device now
				// holds.
				new DataTask().execute(new String[] {"all",Msg.CMD.getDeviceValueList.toString()});
			} else if(msg.what == MSG_SAVE_DATA){
				// Puts the edit returned from TempSet into the slot data shown on screen; nothing
				// is sent until Done.
				setTempTimesData(newValue);
				refreshTextView();
			}else if(msg.what == MSG_DONE_SUCCESS){
				Intent intent;
				if (roomType.equals("hw")) {
					intent = new Intent(CurrentTempSet.this,HotWaterActivity.class);
				} else {
					intent = new Intent(CurrentTempSet.this,CurrentTemp.class);
				}
				intent.putExtra("roomType", roomType);
				startActivity(intent);
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_currenttempset);
		// init must run first because initData sets backgrounds and text on the views that init
		// looks up.
		init();
		initData();
	}

	private void initData() {
		// The intent must carry extras with roomType, because roomType.equals is called on it
		// below.
		roomType = getIntent().getExtras().getString("roomType");
		scheduleType = getIntent().getExtras().getString("sType");
		hrType = getIntent().getExtras().getString("hrType");
		tempUnit = getIntent().getExtras().getString("tempUnit");

		if (roomType.equals("z1room"))
			atr_stype = Msg.ATR.z1stype;
		else if (roomType.equals("z2room"))
			atr_stype = Msg.ATR.z2stype;
		else if (roomType.equals("hw")) {
			atr_stype = Msg.ATR.hwstype;
			// Hot water uses the six slots as three ON/OFF pairs: labels 1,1,2,2,3,3 with ON and
			// OFF alternating.
			indexNum[0] = "1";
			indexNum[1] = "1";
			indexNum[2] = "2";
			indexNum[3] = "2";
			indexNum[4] = "3";
			indexNum[5] = "3";
			temperatures[0] = "ON";
			temperatures[1] = "OFF";
			temperatures[2] = "ON";
			temperatures[3] = "OFF";
			temperatures[4] = "ON";
			temperatures[5] = "OFF";
		}
		if (roomType.equals("hw")) {
			llCurrentTempset.setBackgroundResource(R.drawable.hotwater4_bk);
			txtTitleSchedule.setText(getResources().getText(R.string.on_off));
		} else {
			llCurrentTempset
					.setBackgroundResource(R.drawable.screen3_background);
			txtTitleSchedule.setText(getResources().getText(
					R.string.temperature));
		}
		// The first draw uses the sType from the intent, before the first fetch brings the
		// device's value.
		displayStype();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		tempHandler = handler;
		setIconIndicate(0);
		hideHolidayMenu();
		hideSettingMenu();
		setDaysVisibility();
		// Paired with stopTimer in onStop, so polling runs only while the screen is visible and
		// restarts each time it comes back.
		startTimer();
	}
	
	@Override
	protected void onStop() {
		stopTimer();
		super.onStop();
	}

	private void startTimer() {
		allLoop = true;
		mTimeThread = new TimeThread();
		mTimeThread.start();
	}
	
	/**
	 * Nulling the reference does not stop the thread; it ends on its own after seeing allLoop
	 * false, or at its next pass once a later startTimer has replaced it.
	 */
	private void stopTimer() {
		saveData = false;
		allLoop = false;
		mTimeThread = null;
	}
	
	/**
	 * Both flags are written on the main thread and read by TimeThread, so they are volatile.
	 */
	private volatile boolean allLoop = false;
	private volatile boolean saveData = false;
	/**
	 * These hold the last TempSet result and are what Done sends. They stay null if nothing was
	 * edited.
	 */
	private String newValue;
	private int mDay;
	private String mMsg;
	
	private volatile TimeThread mTimeThread;
	
	// Requests the device value list about once a minute until stopped or data is being saved
	private class TimeThread extends Thread {
		@Override
		public void run() {
			// The check against mTimeThread ends an older thread whose place was taken by
			// stopTimer and then startTimer. Once saveData is true, no further pass begins.
			while (allLoop && !saveData && mTimeThread == this) {
				new DataTask().execute(new String[] {"all",Msg.CMD.getDeviceValueList.toString()});
				// The wait is split into one-second sleeps, so a cleared allLoop ends it within
				// about a second. The loop breaks when temp reaches 60 (60 * 1000 >= 60000).
				// saveData is not checked inside this wait.
				int temp = 0;
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
					temp++;
					if (!allLoop || temp * 1000 >= 60000) {
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Setting saveData stops polling, so a fetch cannot redraw over the unsent edit. A missing
		// bundle throws and is swallowed, and saveData stays true.
		if (resultCode == RESULT_OK) {
			saveData = true;
			try {
				Bundle b = data.getBundleExtra("programData");
				newValue = b.getString("newValue");
				mDay = b.getInt("mDay");
				mMsg = b.getString("mMsg");
				handler.sendEmptyMessage(MSG_SAVE_DATA);
			} catch (Exception e) {

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * scheduleType from the device replaces whatever mode is held locally, and displayStype then
	 * redraws to match it.
	 */
	private void getAllAttributeValue() {
		tempUnit = getAttributeValue(Msg.ATR.tempunit.toString());
		scheduleType = getAttributeValue(atr_stype.toString());
		hrType = getAttributeValue(Msg.ATR.hourformat.toString());
	}

	private String getAttributeValue(String atr) {
		return CommandManagement.getValueFromDevValueList(atr);
	}

	private void setAttribute(String msg, String atrValue) {
		DataTask task = new DataTask();
		task.execute(new String[] {"setScheduleType",msg ,atrValue});
	}

	/**
	 * params holds a tag, then a name, then an optional value. "setScheduleType" writes params[2]
	 * to attribute params[1]. "all" with the value-list command fetches the list. The two checks
	 * are separate if statements.
	 */
	private class DataTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String tag = params[0];
			if (tag.equals("setScheduleType")) {
				ArrayentMsgManager.setDeviceAttribute(params[1], params[2], listener);
			}
			if (Msg.CMD.getDeviceValueList.toString().equals(params[1])
					&& tag.equals("all")) {
				ArrayentMsgManager.getDeviceValueList(listener, Msg.devId);
			}
			return null;
		}
	}
	
	/**
	 * A null scheduleType leaves the screen as it is. All always shows day 2. 5-2 and Individual
	 * start at today's day from NtpClient.
	 */
	private void displayStype() {
		if (scheduleType != null) {
			if (scheduleType.equals("0")) {
				displayAllInfo();
				selectedDay = 2;
				getScheduleData(selectedDay);
			} else if (scheduleType.equals("1")) {
				// 5-2
				display52Info();
				m52SelectDay(NtpClient.dayofWeek);
			} else {
				// individual
				displayIndividualInfo();
				individualSelectDay(NtpClient.dayofWeek);
			}
		}
	}

	/**
	 * Like displayStype, but it also writes to the device: All copies one day to every day, and
	 * 5-2 copies the weekday and weekend values. The Individual branch only redraws; the
	 * Individual button sends the type through setScheduleType instead.
	 */
	private void setScheduleTypeValue() {
		if (scheduleType != null) {
			String[] cmdStrings = getCmdStrings();
			if (scheduleType.equals("0")) {
				displayAllInfo();
				selectedDay = 2;
				getScheduleData(selectedDay);
				setAllScheduleValue(cmdStrings);
			} else if (scheduleType.equals("1")) {
				display52Info();
				m52SelectDay(NtpClient.dayofWeek);
				set52ScheduleValue(cmdStrings);
			} else {
				displayIndividualInfo();
				selectedDay = NtpClient.dayofWeek;
				individualSelectDay(NtpClient.dayofWeek);
			}
		}
	}
	
	/**
	 * day is 1 to 7 and lights button day-1; for example, day 3 lights btnIndividualDay[2] and
	 * resets the other six.
	 */
	public void individualSelectDay(int day) {
		for (int i = 0; i < 7; i++) {
			if (i == day - 1) {
				btnIndividualDay[i]
						.setBackgroundResource(individualDayBkLight[i]);
			} else {
				btnIndividualDay[i].setBackgroundResource(individualDayBkUp[i]);
			}
		}
		selectedDay = day;
		getScheduleData(selectedDay);
	}

	/**
	 * Collapses a day to 1 for the weekend (1 or 7) or 2 for weekdays. For example, day 4 gives 2,
	 * so the schedule is loaded for day 2 and the weekday button is lit.
	 */
	public void m52SelectDay(int day) {
		int _day;
		if (day == 1 || day == 7) {
			// weekends
			btn52Monday.setBackgroundResource(R.drawable.mon_fri);
			btn52Sunday.setBackgroundResource(R.drawable.sat_sun_select);
			_day = 1;
		} else {
			// weekdays
			btn52Monday.setBackgroundResource(R.drawable.mon_fri_select);
			btn52Sunday.setBackgroundResource(R.drawable.sat_sun);
			_day = 2;
		}
		selectedDay = _day;
		getScheduleData(selectedDay);
	}

	/**
	 * The value of the second command (index 1) is URL-encoded and written under every command
	 * name, together with the schedule type, in a single request. A null value throws inside
	 * encode, the exception is caught, and nothing is sent.
	 */
	private void setAllScheduleValue(String[] cmdStrings) {
		try {
			String mondayValue = CommandManagement
					.getValueFromDevValueList(cmdStrings[1]);
			Hashtable<String, Object> mTable = new Hashtable<String, Object>();
			mTable.put(atr_stype.toString(), scheduleType);
			String value = URLEncoder.encode(mondayValue, "UTF-8");
			for (int i  = 0 ; i < cmdStrings.length; i ++){
				mTable.put(cmdStrings[i], value);
			}
			setMultiAttribute(SET_ALL, mTable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Weekend slots 0 and 6 both take slot 6's value, and slots 1 to 5 take slot 1's. Everything
	 * goes in one request together with the schedule type. As for All, a null value is caught and
	 * nothing is sent.
	 */
	private void set52ScheduleValue(String[] cmdStrings) {
		try {
			String sunValue = URLEncoder
					.encode(CommandManagement
							.getValueFromDevValueList(cmdStrings[6]), "UTF-8");
			Hashtable<String, Object> mTable = new Hashtable<String, Object>();
			mTable.put(atr_stype.toString(), scheduleType);
			mTable.put(cmdStrings[6], sunValue);
			mTable.put(cmdStrings[0], sunValue);//sun = sat

			String mondayValue = URLEncoder.encode(
					CommandManagement.getValueFromDevValueList(cmdStrings[1]),
					"UTF-8");
			mTable.put(cmdStrings[1], mondayValue);
			mTable.put(cmdStrings[2], mondayValue);
			mTable.put(cmdStrings[3], mondayValue);
			mTable.put(cmdStrings[4], mondayValue);
			mTable.put(cmdStrings[5], mondayValue);
			setMultiAttribute(SET_52, mTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When hrType is "0", the last two characters of each time string go to the unit view; a
	 * 7-character string splits as 5 + 2. A string shorter than two characters would throw.
	 */
	private void refreshTextView() {
		System.out.println("refreshTextView...");
		for (int i = 0; i < 6; i++) {
			if (roomType.equals("hw")) {
				tvIndex[i].setText(indexNum[i]);
			}
			if (hrType.equals("0")) {
				int len = times_show[i].length();
				String str1 = times_show[i].substring(0, len - 2);
				String str2 = times_show[i].substring(len - 2, len);
				tvTimes[i].setText(str1);
				tvTimesUnit[i].setText(str2);
			}else{
				tvTimes[i].setText(times_show[i]);
			}
			tvTemps[i].setText(temperatures_show[i]);
			// Every row is cleared first, so at most one green row remains after the check below.
			viewRows[i].setBackgroundResource(android.R.color.transparent);
		}

		boolean flag = false;
		// The running program is highlighted only when the shown day matches today. In All mode
		// that is always true. In 5-2 mode it needs both days on the same side of the weekend. In
		// Individual mode it needs the exact same day.
		if (scheduleType.equals("0")) {
			flag = true;
		} else if (scheduleType.equals("1")) {
			if (NtpClient.dayofWeek == 7 || NtpClient.dayofWeek == 1) {
				// 5-2, weekend
				if (selectedDay == 1 || selectedDay == 7)
					flag = true;
			} else {
				// 5-2
				// 2 Monday 6 Friday
				if (selectedDay > 1 && selectedDay < 7)
					flag = true;
			}
		} else {
			if (selectedDay == NtpClient.dayofWeek)
				flag = true;
		}
		// currentProgramIndex must be 0 to 5 to index viewRows.
		if (flag)
			viewRows[currentProgramIndex]
					.setBackgroundResource(R.drawable.color_background_green);
	}
	
	/**
	 * Hides the selected-days labels when getCountry() equals "PL" uppercased with the default
	 * locale.
	 */
	private void setDaysVisibility() {
		if ("pl".toUpperCase(Locale.getDefault())
				.equals(getCountry())) {
			txtSelected.setVisibility(View.INVISIBLE);
			txtDays.setVisibility(View.INVISIBLE);
		} else {
			txtSelected.setVisibility(View.VISIBLE);
			txtDays.setVisibility(View.VISIBLE);
		}
	}

	private void init() {
		txtSelected = (TextView) findViewById(R.id.txt_selected);
		txtDays = (TextView) findViewById(R.id.txt_days);
		llCurrentTempset = (LinearLayout) findViewById(R.id.currenttempset_ll);
		txtTitleSchedule = (TextView) findViewById(R.id.txt_title_schedule);
		btnAll = (Button) findViewById(R.id.btn_all);
		btn52 = (Button) findViewById(R.id.btn_5_2);
		btnIndividual = (Button) findViewById(R.id.btn_individual);
		viewDisAll = findViewById(R.id.layout_dis_all_info);
		viewDis52 = findViewById(R.id.layout_dis_52_info);
		viewDisIndividual = findViewById(R.id.layout_dis_individual_info);
		for (int i = 0; i < 6; i++) {
			llInfoNum[i] = (LinearLayout) findViewById(llInfoNumId[i]);
			// Rows get tags 0 to 5; DayInfoClickListener reads these as the slot index.
			llInfoNum[i].setTag(i);
			llInfoNum[i].setOnClickListener(DayInfoClickListener);
		}
		for (int i = 0; i < 6; i++) {
			viewRows[i] = findViewById(viewRowId[i]);
			tvIndex[i] = (TextView) findViewById(tvIndexId[i]);
			tvTimes[i] = (TextView) findViewById(tvTimesId[i]);
			tvTimesUnit[i] = (TextView) findViewById(tvTimesUnitId[i]);
			tvTemps[i] = (TextView) findViewById(tvTempsId[i]);
		}
		btnAll.setOnClickListener(mBtnClickListener);
		btn52.setOnClickListener(mBtnClickListener);
		btnIndividual.setOnClickListener(mBtnClickListener);
		btn52Monday = (Button) findViewById(R.id.btn_52_monday);
		btn52Monday.setTag(1);
		btn52Sunday = (Button) findViewById(R.id.btn_52_sunday);
		btn52Sunday.setTag(0);
		btn52Monday.setOnClickListener(M52WeekDdayClickListener);
		btn52Sunday.setOnClickListener(M52WeekDdayClickListener);
		for (int i = 0; i < 7; i++) {
			btnIndividualDay[i] = (Button) findViewById(btnIndividualDayId[i]);
			btnIndividualDay[i].setTag(i);
			btnIndividualDay[i]
							.setOnClickListener(IndividualWeekDayClickListener);
		}

		btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(mBtnClickListener);

	}

	
	/**
	 * All and 5-2 change the mode and also rewrite the per-day attributes through
	 * setScheduleTypeValue, while Individual sends only the new type. Done sends the data built
	 * from the last TempSet result, and the listener then opens the next screen.
	 */
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			if (btnId == btnAll.getId()) {
				displayAllInfo();
				scheduleType = "0";
				setScheduleTypeValue();
			} else if (btnId == btn52.getId()) {
				display52Info();
				scheduleType = "1";
				setScheduleTypeValue();
			} else if (btnId == btnIndividual.getId()) {
				displayIndividualInfo();
				scheduleType = "2";
				setScheduleType(scheduleType);
			} else if (btnId == btnDone.getId()) {
				Hashtable<String, Object> setData = getProgramData(newValue, mDay, mMsg);
				setMultiAttribute(SET_DONE, setData);
			}
		}

	};
	
	private void setScheduleType(String _schedule) {
		setAttribute(atr_stype.toString(), _schedule);
	}

	private void displayAllInfo() {
		btnAll.setBackgroundResource(R.drawable.screen4_all_glow);
		btn52.setBackgroundResource(R.drawable.screen4_52_no_glow);
		btnIndividual
				.setBackgroundResource(R.drawable.screen4_individual_no_glow);
		viewDisIndividual.setVisibility(View.GONE);
		viewDis52.setVisibility(View.GONE);
		viewDisAll.setVisibility(View.VISIBLE);
		btnAll.setEnabled(false);
		btn52.setEnabled(true);
		btnIndividual.setEnabled(true);
	}

	private void display52Info() {
		btnAll.setBackgroundResource(R.drawable.screen4_all_no_glow);
		btn52.setBackgroundResource(R.drawable.screen4_52_glow);
		btnIndividual
				.setBackgroundResource(R.drawable.screen4_individual_no_glow);
		viewDisAll.setVisibility(View.GONE);
		viewDisIndividual.setVisibility(View.GONE);
		viewDis52.setVisibility(View.VISIBLE);
		btn52.setEnabled(false);
		btnAll.setEnabled(true);
		btnIndividual.setEnabled(true);
	}

	private void displayIndividualInfo() {
		btnAll.setBackgroundResource(R.drawable.screen4_all_no_glow);
		btn52.setBackgroundResource(R.drawable.screen4_52_no_glow);
		btnIndividual.setBackgroundResource(R.drawable.screen4_individual_glow);
		viewDisAll.setVisibility(View.GONE);
		viewDis52.setVisibility(View.GONE);
		viewDisIndividual.setVisibility(View.VISIBLE);
		btnIndividual.setEnabled(false);
		btnAll.setEnabled(true);
		btn52.setEnabled(true);
	}
	
	/**
	 * params[0] is the request name, which reaches the listener as msgName. params[1] is the
	 * attribute table.
	 */
	class  SetMultiDataTask extends AsyncTask<Object,String,String>{
		@Override
		protected String doInBackground(Object... params) {
			String msg = params[0].toString();
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> mTable = (Hashtable<String, Object>) params[1];
			 ArrayentMsgManager.setMultiDeviceAttributes2(msg,mTable, listener);
			return null;
		}
	}
	
	/**
	 * Runs the multi-attribute write off the main thread; the listener handles the outcome.
	 */
	private void setMultiAttribute(String msg, Hashtable<String, Object> mTable) {
		SetMultiDataTask setData = new SetMultiDataTask();
		setData.execute(msg,mTable);
	}

}
