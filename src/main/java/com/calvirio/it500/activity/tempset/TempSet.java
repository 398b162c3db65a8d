/*
 * Edits one of six daily schedule entries, its start time and, for rooms other than "hw", its
 * temperature, using three wheels filled from the extras the screen was opened with. Whenever a
 * wheel stops, and on Set, getTempValue rebuilds the whole six-entry schedule as one string and,
 * as a side effect, stores the edited entry's time and its neighbours' times, which the range
 * checks then read. A time outside the neighbours' range snaps the time wheels back to their
 * starting positions. On Set the string either goes back to the caller in an Intent or, when
 * setFlag was passed, is handed to ArrayentMsgManager on a background task, and the screen closes
 * with RESULT_OK once the listener reports success.
 */
package com.calvirio.it500.activity.tempset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.TempBaseActivity;
import com.calvirio.it500.adapter.CommonArrayAdapter;
import com.calvirio.it500.adapter.UnitArrayAdapter;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.utils.TemperatureUtils;

import java.util.Hashtable;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class TempSet extends TempBaseActivity {

	private TextView tvProgram;
	private TextView tvSetType;

	private WheelView wheelHour;
	private WheelView wheelMin;
	private WheelView wheelTemp;
	private Button btnSet;

	private UnitArrayAdapter hourAdapter1;
	private CommonArrayAdapter hourAdapter2;
	private CommonArrayAdapter minAdapter;
	private CommonArrayAdapter tempAdapter;

	/**
	 * Starting positions of the hour, minute and temperature wheels, found by matching the edited
	 * entry's stored time and temperature; onStart and the scroll reset return the wheels to them,
	 * and each stays 0 when no list item matches.
	 */
	private int index1;
	private int index2;
	private int index3;
	/**
	 * Which of the six entries (0 to 5) is edited; getTempValue replaces only this entry with the
	 * wheel values.
	 */
	private int mIndex;	

	/**
	 * Times of the edited entry and its previous and next entries, each hour and minute held with
	 * 48 added, as setValue4Time receives them; they hold current values only after getTempValue
	 * has run.
	 */
	private int currentHour;	
	private int preHour;
	private int afterHour;

	private int currentMin;	
	private int preMin;
	private int afterMin;
	private String mProgram;
	private String[] mTemperatures;
	private String[] mTemperatures_show;
	private String[] mTimes;
	private String[] mTimesShow;
	private int mCurrent;
	private int mDay;

	private String mMsg;
	/**
	 * Wheel values as strings: 24 hours, six 10-minute steps, 55 Fahrenheit values from 41 to 95
	 * and 61 Celsius values from 5.0 to 35.0 in half degrees.
	 */
	private String[] hours = new String[24];
	private String[] mins = new String[6];
	private String[] tempsF = new String[55];
	private String[] tempsC = new String[61];	

	/**
	 * True sends the new schedule to the device from this screen; false returns it to the caller
	 * instead.
	 */
	private boolean bSetFlag = false;
	private ImageView mImageCurrentItem;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp_set);	

		// getBundleData must run first because the wheel lists read mTimes, mIndex and the
		// temperature arrays, and initEvent needs the views that initWidget looks up.
		getBundleData();
		initWidget();
		initEvent();
	}


	private void getBundleData() {

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			roomType = bundle.getString("roomType");
			hrType = bundle.getString("hrType");
			tempUnit = bundle.getString("tempUnit");
			mIndex = bundle.getInt("index");
			scheduleType = bundle.getString("scheduleType");
			mProgram = bundle.getString("program");
			mMsg = bundle.getString("msg");
			mTimes = (String[])bundle.getSerializable("times");
			mTimesShow = (String[])bundle.getSerializable("times_show");
			mTemperatures = (String[])bundle.getSerializable("temperature");
			mTemperatures_show = (String[])bundle.getSerializable("temperature_show");
			mCurrent = bundle.getInt("current");
			mDay = bundle.getInt("day");
			bSetFlag = bundle.getBoolean("setFlag");

		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the wheels go back to the stored entry's values instead of
		// keeping an unsaved selection.
		wheelHour.setCurrentItem(index1);
		wheelMin.setCurrentItem(index2);
		wheelTemp.setCurrentItem(index3);

		setIconIndicate(0);

		hideHolidayMenu();
		hideSettingMenu();
	}


	private void initWidget() {
		try {

			tvProgram = (TextView) findViewById(R.id.tv_program);
			tvProgram.setText(getResources().getText(R.string.program)
					+ "  " + mProgram);			
			tvSetType = (TextView) findViewById(R.id.txt_set_type);

			wheelHour = (WheelView) findViewById(R.id.wheel_hour);
			wheelHour.setVisibleItems(3);
			wheelMin = (WheelView) findViewById(R.id.wheel_min);
			wheelMin.setVisibleItems(3);
			wheelTemp = (WheelView) findViewById(R.id.wheel_temperature);
			wheelTemp.setVisibleItems(3);
			
			btnSet = (Button) findViewById(R.id.btn_set);

			initListHour();
			initListMin();
			// For "hw" the third wheel holds one fixed value and no temperature is encoded; other
			// room types get a full temperature list in the chosen unit.
			if (roomType.equals("hw")) {
				tvSetType.setText(getResources().getText(R.string.on_off));
				initListTemp2();
			} else 
			{
				tvSetType.setText(getResources().getText(R.string.temp));
				initListTemp();	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private void initEvent() {
		btnSet.setOnClickListener(SetClickListener);
		wheelHour.addChangingListener(mOnWheelChangedListener);
		wheelMin.addChangingListener(mOnWheelChangedListener);
		wheelTemp.addChangingListener(mOnWheelChangedListener);	
		
		wheelHour.addScrollingListener(mOnWheelScrollListener);
		wheelMin.addScrollingListener(mOnWheelScrollListener);
		wheelTemp.addScrollingListener(mOnWheelScrollListener);
	}


	OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {

			// The returned string only gates the check; the call matters because it refreshes the
			// times that the conditions below compare.
			String value = getTempValue();
			if (value != null) 
			{			
				boolean hourBeforePrevious = currentHour < preHour;
				boolean hourAfterNext = currentHour > afterHour;

				boolean hourAtNext = currentHour == afterHour;
				boolean minuteAfterNext = currentMin > afterMin;

				boolean hourAtPrevious = currentHour == preHour;
				boolean minuteBeforePrevious = currentMin < preMin;			

				boolean minuteAtNext = currentMin == afterMin;
				boolean minuteAtPrevious = currentMin == preMin;
				// time left the range between neighbouring entries: reset the wheels
				if (hourBeforePrevious
						|| (hourAtPrevious && minuteBeforePrevious) 
						|| hourAfterNext 
						|| (hourAtNext && minuteAfterNext) 
						|| (hourAtNext && minuteAtNext) 
						|| (hourAtPrevious && minuteAtPrevious))
				{
					// Only the time wheels are reset; the temperature wheel keeps its choice.
					// Equal times also count as out of range: with the next entry at 8:00,
					// choosing 8:00 resets.
					wheelHour.setCurrentItem(index1);	
					wheelMin.setCurrentItem(index2);	

				}

			}
		}
	};

	View.OnClickListener SetClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// getTempValue must run before isSetCorrect4Time because it fills the times that
				// check compares; a null value, from a parse failure, makes the click do nothing.
				String value = getTempValue();
				if (value != null) 
				{

					if (!isSetCorrect4Time())
					{
						showMessageDialog(BaseActivity.currentActivity, R.string.error, R.string.input_error);
					} else 
					{
						if (bSetFlag) 
						{
							// Sending runs in the background; the screen stays open until the
							// listener reports success.
							setProgramData(value);
						}
						else
						{
							Intent intent = saveData4Program(value);
							setResult(RESULT_OK, intent);							
							finish();
						}
					}
				}


			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};


	OnWheelChangedListener mOnWheelChangedListener = new OnWheelChangedListener() {
		
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			int id = wheel.getId();
			// The adapter receives the new index and is set on the wheel again, so the wheel
			// rebuilds its items from it.
			int index = wheel.getCurrentItem();
				
			if (id==wheelHour.getId()) 
			{	
				//0 - 12h AM/PM, otherwise 24h
				if (hrType.equals("0")) {				
					hourAdapter1.setCurrentItem(index, 0);		
					wheelHour.setViewAdapter(hourAdapter1);
				} else {
					hourAdapter2.setCurrentItem(index, 0);		
					wheelHour.setViewAdapter(hourAdapter2);
				}
				
			} else 			
				if (id==wheelMin.getId()) {
					minAdapter.setCurrentItem(index, 0);		
					wheelMin.setViewAdapter(minAdapter);
				} else 
					if (id==wheelTemp.getId()) 
					{
						tempAdapter.setCurrentItem(index, 0);		
						wheelTemp.setViewAdapter(tempAdapter);
					}
		}
	};


	private String SET_ALL = "SET_ALL";
	private String SET_52 = "SET_52";
	private String SET_INDEPENDENT = "SET_INDEPENDENT";		

	ArrayentResponseListener listener = new ArrayentResponseListener() {
		@Override
		public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
			
			// Only replies to the three schedule messages this screen can send close it.
			if (msgName.equals(SET_52) 
					|| msgName.equals(SET_ALL) 
					|| msgName.equals(SET_INDEPENDENT)) {
				// Finishing goes through handler rather than the callback itself, so setResult and
				// finish run on the thread whose Looper the handler was created on.
				Message message = new Message();
				message.what = MSG_SET_SUCCESS;
				handler.sendMessage(message);

			}
		}			

		// A refused save shows the error and leaves the screen open to try again.
		@Override
		public void onRequestFault(String msgName, String errorCode, String errorMsg) {
			BaseHandler.sendEmptyMessage(MSG_EXCEPTION_ERROR);
		}
	};

	private void setMultiAttribute(String msgName, Hashtable<String, Object> hTable) {
		SetMultiDataTask setData = new SetMultiDataTask();
		// A new task per call, since an AsyncTask instance can run only once.
		setData.execute(msgName, hTable);
	}

	class SetMultiDataTask extends AsyncTask<Object, String, String> {		

		@Override
		protected String doInBackground(Object... params) {
			String cmd = params[0].toString();
			Hashtable<String, Object> hTable = (Hashtable<String, Object>) params[1];            	        	            	
			// The task's own result is unused; the outcome arrives through listener.
			ArrayentMsgManager.setMultiDeviceAttributes2(cmd, hTable, listener);           	            	
			return null;
		}
	}

	/**
	 * saveData4Program : result data for the calling program screen
	 * 
	 * @param value
	 * @return
	 */
	private Intent saveData4Program(String value) {

		Intent intent = new Intent();	
		Bundle bundle = new Bundle();

		try {
			// The encoded schedule goes back as newValue, with the day and msg values this screen
			// received passed back unchanged; the caller reads them from the bundle under
			// programData.
			bundle.putString("newValue", value);
			bundle.putInt("mDay", mDay);
			bundle.putString("mMsg", mMsg);

			intent.putExtra("programData", bundle);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return intent;
	}

	private void setProgramData(String value) 
	{
		try
		{
			Hashtable<String, Object> hTable = getProgramData(value, mDay, mMsg);

			// "0" sends as SET_ALL, "1" as SET_52 and any other value as SET_INDEPENDENT;
			// onSuccess accepts all three names.
			if (scheduleType.equals("0")) 
			{
				setMultiAttribute(SET_ALL, hTable);				
			} else 
			if (scheduleType.equals("1")) 
			{
				setMultiAttribute(SET_52, hTable);				
			}else 
			{
				setMultiAttribute(SET_INDEPENDENT, hTable);				
			}			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** 
	 * getCurrentTempValue : selected temperature in Celsius
	 *
	 * @return
	 */
	private String getCurrentTempValue() 
	{
		String temp;
		// "1" selects Fahrenheit: the wheel's Fahrenheit text is converted with toCentigrade
		// before encoding.
		if (tempUnit.equals("1")) {
			temp = TemperatureUtils.toCentigrade(tempsF[wheelTemp.getCurrentItem()]);		

		} else {
			temp = tempsC[wheelTemp.getCurrentItem()];		

		}
		return temp;
	}


	/** 
	 * getCurrentTempValue4HW : temperature of program entry i in Celsius
	 * 
	 * @param i
	 * @return
	 */
	private String getCurrentTempValue4HW(int i) 
	{
		String temp;
		if (tempUnit.equals("1")) 
		{
			// In Fahrenheit mode the shown value is converted; in Celsius mode the stored value is
			// used directly.
			temp = TemperatureUtils.toCentigrade(mTemperatures_show[i]);		

		} else 
		{
			temp = mTemperatures[i];		

		}
		return temp;
	}


	/** 
	 * setValue4Time: records the times of the current, previous and next entries
	 * 
	 * @param i
	 * @param _hour
	 * @param _min
	 */
	private void setValue4Time(int i,  int _hour,  int _min) 
	{
		//current time
		if (i ==  mIndex) 
		{
			currentHour = _hour;
			currentMin = _min;
			
			// last entry: no following entry, use an upper bound
			if (mIndex == 5) 
			{
				// 71 equals hour 23 plus the 48 offset and 99 exceeds 98, the offset of minute 50,
				// so the last entry accepts times up to 23:50.
				afterHour = 71;
				afterMin = 99;
			} 
		}

		//get pre values
		if (i == mIndex -1) {
			// For entry 0 no earlier entry exists, so preHour and preMin keep their initial 0,
			// below any offset hour (at least 48), which leaves no lower bound.
			preHour = _hour;
			preMin = _min;

		} 

		//get after values
		if (i == mIndex + 1) {
			afterHour = _hour;
			afterMin = _min;

		}
	}


	/** 
	 * isSetCorrect4Time : checks that the time lies between the neighbouring entries
	 *
	 * @return
	 */
	private boolean isSetCorrect4Time() 
	{
		System.out.println("preHour = " + preHour);
		System.out.println("currentHour = " + currentHour);
		System.out.println("afterHour = " + afterHour);

		// Accepts only times strictly after the previous entry and strictly before the next.
		// Example with neighbours at 6:00 and 8:00: 7:50 passes the first branch, 8:00 fails
		// because its minute is not before the next, and 6:00 fails because its minute is not
		// after the previous.
		boolean hourAfterPrevious = currentHour >preHour;
		boolean hourBeforeNext = currentHour < afterHour;	
		boolean hourAtNext = currentHour == afterHour;
		boolean minuteBeforeNext = currentMin < afterMin;

		boolean hourAtPrevious = currentHour == preHour;
		boolean minuteAfterPrevious = currentMin > preMin;
		boolean isCorrect = false;	   

		if (hourAfterPrevious && hourBeforeNext) 
		{
			isCorrect = true;
		} else if (hourAfterPrevious && hourAtNext && minuteBeforeNext) 
		{
			isCorrect = true;
		} else if (hourAtPrevious && hourBeforeNext && minuteAfterPrevious) 
		{
			isCorrect = true;
		}else if (hourAtNext && hourAtPrevious && minuteBeforeNext && minuteAfterPrevious) 
		{
			// Both neighbours share the hour, so only minutes strictly between theirs pass, such
			// as 7:10 between 7:00 and 7:20.
			isCorrect = true;
		}
		return isCorrect;
	}

	/**
	 * getTempValue : encodes all six program entries, each value offset by 48
	 * 
	 * @return the encoded value, or null on error
	 */
	private String getTempValue() {

		String value = null;

		try 
		{
			// Each entry adds two characters, hour and minute, then for non-"hw" rooms two more,
			// whole and decimal temperature parts. Example: 7:30 at 21.5 gives character codes 55,
			// 78, 69, 53.
			value = "";
			int _hour;
			int _min;
			int _tempInt = 0;
			int _tempDec = 0;
			// Wheel items are read by position; in 12-hour mode hours holds plain numbers such as
			// "7", which parse the same as "07".
			String hour = hours[wheelHour.getCurrentItem()];	
			String min = mins[wheelMin.getCurrentItem()];
			String temp = getCurrentTempValue();	

			String[] parts;
			for (int i = 0; i < 6; i ++) 					
			{
				if (i == mIndex) 
				{
					_hour = Integer.parseInt(hour) + 48;
					_min = Integer.parseInt(min) + 48;	
					
					if (!roomType.equals("hw")) 
					{
						// Needs a dot followed by a decimal part; "21" alone throws on parts[1]
						// and the catch returns null.
						parts = temp.split("\\.");
						_tempInt = Integer.parseInt(parts[0]) + 48;
						_tempDec = Integer.parseInt(parts[1]) + 48;
					}
				} else {
					//h:mm
					parts = mTimes[i].split(":");
					_hour = Integer.parseInt(parts[0]) + 48;
					_min = Integer.parseInt(parts[1]) + 48;

					if (!roomType.equals("hw")) {
						//_tempInt,_tempDec
						parts = getCurrentTempValue4HW(i).split("\\.");
						_tempInt = Integer.parseInt(parts[0]) + 48;
						_tempDec = Integer.parseInt(parts[1]) + 48;
					}

				}

				// Called for every entry so the current, previous and next times are recorded with
				// the same offset they are encoded with.
				setValue4Time(i, _hour, _min);

				value = value + (char)_hour;
				value = value + (char)_min;
				if (!roomType.equals("hw")) 
				{
					value = value + (char)_tempInt;
					value = value + (char)_tempDec;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any parse or index failure discards the partial string; both callers treat null as
			// nothing to do.
			value = null;
		}

		return value;
	}


	private void initListHour() {
		// The stored hour text must match the generated format to be found, "7" in 12-hour mode
		// and "07" in 24-hour mode; otherwise index1 stays 0.
		String currentHour = mTimes[mIndex].split(":")[0];		
		String[] tempHours = new String[24];
		// Switches to PM at hour 12 and keeps it for the rest of the loop, giving 12AM, 1AM to
		// 11AM, then 12PM, 1PM to 11PM.
		String _hrUnit = "AM";

		for (int i = 0; i < 24; i++) {
			String temp = String.format("%02d", i);
			if (hrType.equals("0")) {
				temp = String.format("%d", i);		
				if (i < 12) {
					if (i == 0) {
						tempHours[i] = "12";
					} else {
						tempHours[i] = String.format("%d", i);
					}
				} else {
					_hrUnit = "PM";
					if (i == 12) {
						tempHours[i] = String.format("%d", 12);		

					} else {
						tempHours[i] = String.format("%d", i - 12);
					}
				}

				hours[i] = temp;
				tempHours[i] = tempHours[i] + _hrUnit;

			} else {
				hours[i] = tempHours[i] = temp;
			}	    	 

			if (temp.equals(currentHour)) {
				index1 = i;	    	 
			}
		}	 

		if (hrType.equals("0")) {
			hourAdapter1 = new UnitArrayAdapter(this, tempHours, index1, 0);		

			wheelHour.setViewAdapter(hourAdapter1);
		} else {
			hourAdapter2 = new CommonArrayAdapter(this, tempHours, index1, 0);		

			wheelHour.setViewAdapter(hourAdapter2);
		}		
	}


	private void initListMin() {
		String[] hrTmp = mTimes[mIndex].split(":");
		String currentMin = hrTmp[1];
		// Minutes run in 10-minute steps from 00 to 50; a stored minute such as 15 matches none
		// and index2 stays 0.
		for (int i = 0; i < 6; i ++) {
			String temp = String.format("%02d", i * 10);
			mins[i] = temp;
			if (temp.equals(currentMin)) {
				index2 = i;	    		 
			}	    	 
		}

		minAdapter = new CommonArrayAdapter(this, mins, index2, 0);		

		wheelMin.setViewAdapter(minAdapter);
	}


	private void initListTemp4F() {
		int j = 0;
		// 41 to 95 inclusive is 55 values, the size of tempsF; the position is the degree minus
		// 41, so 68 is item 27.
		for (int i = 41; i <= 95; i++) {
			String temp = i + "";	    	   
			if (temp.equals(mTemperatures_show[mIndex])) 
			{
				index3 = j;			   
			}

			tempsF[j] = temp;
			j++;
		}

		tempAdapter = new CommonArrayAdapter(this, tempsF, index3, 0);

		//setViewAdapter
		wheelTemp.setViewAdapter(tempAdapter);
	}


	private void initListTemp4C() {
		int j = 0;
		// Half steps are exact in float, so exactly 61 values from 5.0 to 35.0 fill tempsC, with
		// 21.5 at item 33; Locale.ENGLISH keeps the dot that getTempValue splits on.
		for (float i = 5.0f; i <= 35.0; i = i + 0.5f) {
			String temp = String.format(Locale.ENGLISH, "%.1f", i);		    	   
			if (temp.equals(mTemperatures_show[mIndex])) {
				index3 = j;
			}
			tempsC[j] = temp;
			j++;	    	 
		}

		tempAdapter = new CommonArrayAdapter(this, tempsC, index3, 0);

		//setViewAdapter
		wheelTemp.setViewAdapter(tempAdapter);
	}	

	private void initListTemp() {
		if (tempUnit.equals("1"))
		{
			initListTemp4F();
		} else	{
			initListTemp4C();		

		}	
	}
	
	private void initListTemp2() {
		String[] s2;
		// A single stored value is used whatever mIndex is, otherwise the edited entry's value;
		// the wheel has one item, so it cannot be changed.
		if (mTemperatures.length == 1) 
		{
			s2 = new String[]{mTemperatures[0]};
		} else
		{
			s2 = new String[]{mTemperatures[mIndex]};			
		}

		index3 = 0;
		tempAdapter = new CommonArrayAdapter(this, s2, index3, 0);

		//setViewAdapter
		wheelTemp.setViewAdapter(tempAdapter);
	}
	
	private final int MSG_SET_SUCCESS = 10;
	Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			// Other message codes are ignored here.
			if (msg.what == MSG_SET_SUCCESS) 
			{
				setResult(RESULT_OK);
				finish();						
			}
		}
	};	

}
