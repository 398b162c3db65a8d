/*
 * Fetches one day's heating schedule for zone 1, zone 2 or hot water, decodes it into display
 * strings, and packages it for other screens or for writing back. getScheduleData picks the day's
 * attribute name from roomType and starts a GetDataTask, which asks CommandManagement using
 * scheduleListener. On success, setTempTimesData fills the shared time and temperature arrays, and
 * a MSG_GET_DAYINFO message is posted to tempHandler. getTempBundle and getProgramData read that
 * same state, so roomType, scheduleType and selectedDay must be set before they are called.
 */
package com.calvirio.it500.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.calvirio.it500.constant.UnitConstant;
import com.calvirio.it500.listener.ArrayentAttrListener;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;

import java.net.URLEncoder;
import java.util.Hashtable;

public class TempBaseActivity extends BaseActivity{

	/**
	 * Days are numbered from 1, and every day array is read at selectedDay-1, so 1 is Sunday and 7
	 * is Saturday.
	 */
	protected int selectedDay;
	
	protected String scheduleType;
	protected String roomType,systemMode;
	protected String energyStatus,energyOption;
	
	protected final int MSG_GET_DAYINFO = 2002;

	/**
	 * The button, image and command arrays below all use Sunday-to-Saturday order, so one index
	 * picks the same day in each.
	 */
	protected final int[] btnIndividualDayId={R.id.btn_sunday, R.id.btn_monday, R.id.btn_tuesday,
			R.id.btn_wednesday, R.id.btn_thursday, R.id.btn_friday, R.id.btn_saturday};
	protected final int[] individualDayBkUp={R.drawable.screen6_sun_no_glow, R.drawable.screen6_mon_no_glow, 
			R.drawable.screen6_tues_no_glow,R.drawable.screen6_wed_no_glow, R.drawable.screen6_thur_no_glow, 
			R.drawable.screen6_fri_no_glow, R.drawable.screen6_sat_no_glow};
	protected final int[] individualDayBkLight={R.drawable.screen6_sun_glow, R.drawable.screen6_mon_glow, 
			R.drawable.screen6_tues_glow,R.drawable.screen6_wed_glow, R.drawable.screen6_thur_glow, 
			R.drawable.screen6_fri_glow, R.drawable.screen6_sat_glow};
	protected final String[] z1GetDayCmd = {Msg.ATR.z1sun.toString(),Msg.ATR.z1mon.toString(),
			Msg.ATR.z1tue.toString(),Msg.ATR.z1wed.toString(),Msg.ATR.z1thu.toString(),
			Msg.ATR.z1fri.toString(),Msg.ATR.z1sat.toString()};	
	protected final String[] z2GetDayCmd = {Msg.ATR.z2sun.toString(),Msg.ATR.z2mon.toString(),
			Msg.ATR.z2tue.toString(),Msg.ATR.z2wed.toString(),Msg.ATR.z2thu.toString(),
			Msg.ATR.z2fri.toString(),Msg.ATR.z2sat.toString()};
	public final static String[] hwGetDayCmd = {Msg.ATR.hwsun.toString(),Msg.ATR.hwmon.toString(),
			Msg.ATR.hwtue.toString(),Msg.ATR.hwwed.toString(),Msg.ATR.hwthu.toString(),
			Msg.ATR.hwfri.toString(),Msg.ATR.hwsat.toString()};
	/**
	 * When hrType is "0", hours are formatted without a leading zero; tempUnit is passed to
	 * UnitConstant for temperature conversion.
	 */
	protected String hrType="1", tempUnit="0";
	protected String[] times=new String[6];
	protected String[] times_show=new String[6];
	protected String[] temperatures=new String[6];
	protected String[] temperatures_show=new String[6];
	/**
	 * The index stays at 5, the last slot, when the current time is earlier than every entry.
	 */
	protected int currentProgramIndex = 5;
	protected String[] indexNum=new String[6];//store program numbers for later index update.
	protected Handler tempHandler = new Handler();
	
	ArrayentAttrListener scheduleListener = new ArrayentAttrListener() {

		@Override
		public void onSuccess(String msgName, String value) {
			setTempTimesData(value);
			tempHandler.sendEmptyMessage(MSG_GET_DAYINFO);
		}
		
		// An error changes no arrays and posts no message.
		@Override
		public void onError(String msgName) {
			
		}
	};
	
	// Each program entry is encoded as characters offset from '0'.
	protected void setTempTimesData(String value){
		// The index is reset before each parse so a result from a previous day cannot carry over.
		currentProgramIndex = 5;
		// Zone entries are four characters each (hour, minute, whole degrees, tenths); hot-water
		// entries are two characters (hour, minute) with no temperature.
		if(!roomType.equals("hw")){
			for (int i = 0; i < 6; i++) {
				indexNum[i]=String.valueOf(i+1);
			}
		int length = value.length();
		// The value must contain whole entries and at most six of them, because times holds six
		// slots. For example, the entry "6NE5" decodes to hour 6, minute 30 and 21.5, shown as
		// "06:30" unless hrType is "0".
		for (int i = 0, j = 0; i < length; i+=4, j++) {
			int hour = value.charAt(i) - 48;
			int min = value.charAt(i + 1) - 48;
			// The last entry that starts strictly before the NTP time wins. With entries at 06:30
			// and 08:00 and a time of 07:15, the index is 0.
			if(NtpClient.hour > hour || (NtpClient.hour == hour && NtpClient.minute > min)){
				currentProgramIndex = j ;
			}
			int tempi = value.charAt(i + 2) - 48;
			int tempd = value.charAt(i + 3) - 48;
			if(hrType.equals("0"))
				times[j] = String.format("%d:%02d", hour, min);
			else
				times[j] = String.format("%02d:%02d", hour, min);
			temperatures[j] = String.format("%d.%d", tempi, tempd);
		}
		temperatures_show = UnitConstant.getExchangeTempUnit_Temp(temperatures, tempUnit);
		}
		else{
		int length = value.length();
		for (int i = 0, j = 0; i < length; i+=2, j++) {
			int hour = value.charAt(i) - 48;
			int min = value.charAt(i + 1) - 48;
			if(NtpClient.hour > hour || (NtpClient.hour == hour && NtpClient.minute > min)){
				currentProgramIndex = j ;
			}
			if(hrType.equals("0"))
				times[j] = String.format("%d:%02d", hour, min);
			else
				times[j] = String.format("%02d:%02d", hour, min);
		}
		// Hot-water parsing never writes temperatures, so the display array just points to the
		// existing array.
		temperatures_show = temperatures;
		}
		times_show = UnitConstant.getExchageHourFormat(times, hrType);
	}
	
	protected void getScheduleData(int day){
		
		selectedDay=day;

    	// A day of 0 or less sends no request, and an unmatched roomType also sends nothing.
    	if(selectedDay>0){
    		if(roomType.equals("z1room")){
    			getDayInfo(z1GetDayCmd[selectedDay-1]);
    		}
    		else if(roomType.equals("z2room")){
    			getDayInfo(z2GetDayCmd[selectedDay-1]);
    		}
    		else if(roomType.equals("hw")){
    			getDayInfo(hwGetDayCmd[selectedDay-1]);
    		}
    	}
	}
	
	protected void getScheduleData4Individule(int day){
		
		selectedDay=day;

    	if(selectedDay>0){
    		if(roomType.equals("z1room")){
    			getDayInfo(z1GetDayCmd[selectedDay-1]);
    		}
    		else if(roomType.equals("z2room")){
    			getDayInfo(z2GetDayCmd[selectedDay-1]);
    		}
    		else if(roomType.equals("hw")){
    			getDayInfo(hwGetDayCmd[selectedDay-1]);
    		}
    	}
	}
	
	/**
	 * If roomType matches none of the three types, the caller gets a seven-slot array full of
	 * nulls.
	 */
	protected String[] getCmdStrings(){
		String[] cmdStrings = new String[7];
		if(roomType.equals("z1room")){
			cmdStrings=z1GetDayCmd;
		}
		else if(roomType.equals("z2room")){
			cmdStrings=z2GetDayCmd;
		}
		else if(roomType.equals("hw")){
			cmdStrings=hwGetDayCmd;
		}
		return cmdStrings;
	}
	
	/**
	 * A new AsyncTask is started on every call; the result comes back through scheduleListener,
	 * not as a return value.
	 */
	protected void getDayInfo(String name){
		GetDataTask getData=new GetDataTask();
		getData.execute(name);
	}
	
	protected void getDayInfo4Individule(String name){
	}
	
	class GetDataTask extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... params) {
			String method=params[0];
			// The lookup runs off the UI thread, and the task returns null because the listener
			// delivers the data.
			CommandManagement.getValueFromDevValueList(method,scheduleListener);
			return null;
		}
		
	}
	protected Bundle getTempBundle(){
		Bundle bundle = new Bundle();
		try {
			// If selectedDay is out of range, this lookup throws before any put, and the catch
			// below leaves the bundle empty.
			String msg=getCmdStrings()[selectedDay-1];
			bundle.putString("msg", msg);
			bundle.putString("scheduleType",scheduleType);
			bundle.putString("roomType",roomType);
	    	bundle.putString("hrType",hrType);
	    	bundle.putString("tempUnit", tempUnit);
	    	bundle.putInt("day", selectedDay);
	    	bundle.putSerializable("times", times);
			bundle.putSerializable("times_show", times_show);
	    	bundle.putSerializable("temperature", temperatures);
	    	bundle.putSerializable("temperature_show", temperatures_show);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bundle;
	}
	
	/**
	 * Builds a map from day attribute names to URL-encoded program strings. Schedule type "0"
	 * writes the value to all seven days. Type "1" writes it to the edited group, weekend or
	 * weekdays, and refills the other group from its cached value. Any other type writes only
	 * mMsg.
	 */
	protected Hashtable<String,Object> getProgramData(String tempValue,int mDay,String mMsg){
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String[] cmdStrings = getCmdStrings();
		try {
		String value = URLEncoder.encode(tempValue, "UTF-8");
		
		if (scheduleType.equals("0")) {
			for (int i = 0; i < cmdStrings.length; i++) {
				hTable.put(cmdStrings[i], value);
			}
		} else if (scheduleType.equals("1")) {
			// Sunday (1) and Saturday (7) form the weekend group. The weekday group is refilled
			// from Monday's cached value, at index 1.
			if(mDay==1||mDay==7){
				hTable.put(cmdStrings[6], value);
				hTable.put(cmdStrings[0], value);
				String value1 = URLEncoder.encode(CommandManagement.getValueFromDevValueList(cmdStrings[1]), "UTF-8");
				hTable.put(cmdStrings[1], value1);
				hTable.put(cmdStrings[2], value1);
				hTable.put(cmdStrings[3], value1);
				hTable.put(cmdStrings[4], value1);
				hTable.put(cmdStrings[5], value1);
			}
			else{
				// When a weekday is edited, the weekend pair is refilled from Saturday's cached
				// value, at index 6.
				String value1 = URLEncoder.encode(CommandManagement.getValueFromDevValueList(cmdStrings[6]), "UTF-8");
				hTable.put(cmdStrings[6], value1);
				hTable.put(cmdStrings[0], value1);
				hTable.put(cmdStrings[1], value);
				hTable.put(cmdStrings[2], value);
				hTable.put(cmdStrings[3], value);
				hTable.put(cmdStrings[4], value);
				hTable.put(cmdStrings[5], value);
			}
		} else {
			hTable.put(mMsg, value);
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hTable;
	}
}
