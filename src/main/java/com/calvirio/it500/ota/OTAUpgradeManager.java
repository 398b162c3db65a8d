/*
 * Handles firmware upgrades for one device. isUpdate compares stored old and new versions to
 * decide whether an upgrade is offered. startUpgrade triggers the upgrade in the background and
 * starts a one-second Timer. Each tick makes mHandler query the otaMsg attribute, and the listener
 * posts the reply back to mHandler, which reports success or failure to the caller's handler. The
 * attribute table is static, so the constructor and isUpdate replace it for all instances.
 */
package com.calvirio.it500.ota;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.manager.Msg.ATR;
import com.calvirio.it500.manager.Msg.CMD;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class OTAUpgradeManager {
	
	private final static int MSG_OTA_MESSAGE = 10;
	private final static int TIMER_PERIOD = 1000;
	
	public static int setTag = 0;
	
	public Timer mTimer;
	public int mTimerCount;
	
    private static Hashtable<String, Object> devAttrValueList = null;

    ArrayentResponseListener listener = new ArrayentResponseListener() {
		@Override
		public void onSuccess(String msgName, Hashtable<String, Object> msgData) {
			// Only getDeviceAttribute replies are forwarded; the value, which may be null, travels
			// as msg.obj.
			if (msgName.equals(CMD.getDeviceAttribute.toString())){
				String msgStatus = (String)msgData.get(ATR.value.toString());
				Message msg = new Message();
				msg.what = MSG_OTA_MESSAGE;
				msg.obj = msgStatus;
				mHandler.sendMessage(msg);
			}
		}
		// A failed query posts nothing, and the next tick queries again.
		@Override
		public void onRequestFault(String requsetName, String errorCodie,
				String faultString) {

        }
	};
	private Handler mDeviceHandler = null;
	private String mDevId = "";
	
	public OTAUpgradeManager(Handler handler, String devId, Hashtable<String, Object> ota) {
		mDeviceHandler = handler;
		mDevId = devId;
		devAttrValueList = ota;
	}
	
	/**
	 * Returns null for a missing or empty table or an absent key; a non-DeviceValue entry throws
	 * ClassCastException, which is caught and also gives null.
	 */
	public static String getValues(String key){
		String values = null;
		try {
			if ((devAttrValueList != null) && devAttrValueList.size()>0){
				if (devAttrValueList.containsKey(key)){
					DeviceValue deviceValue = (DeviceValue)devAttrValueList.get(key);
					values = deviceValue.getValue();
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	public static String getUpdTime(String key){
		String values = null;
		try {
			if ((devAttrValueList != null) && devAttrValueList.size()>0){
				if (devAttrValueList.containsKey(key)){
					DeviceValue deviceValue = (DeviceValue)devAttrValueList.get(key);
					values = deviceValue.getUpdTime();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}


	/**
	 * Returns 1 when a newer mcu or cc1110 version exists and onlinestatus is "1". Returns -1 in
	 * that case if otaMsg is "" and its update time is not "0". Returns 0 otherwise, including
	 * when cc1110OldVer is missing or empty.
	 */
	public static int isUpdate(Hashtable<String, Object> devAttrList) {
		int value = 0;
		devAttrValueList = devAttrList;
		String onlineStatus = getValues(ATR.onlinestatus.toString());
		String mcuNewVer = getValues(ATR.mcuNewVer.toString());
		String mcuOldVer = getValues(ATR.mcuOldVer.toString());
		String cc1110NewVer = getValues(ATR.cc1110NewVer.toString());
		String cc1110OldVer = getValues(ATR.cc1110OldVer.toString());

		if (cc1110OldVer!=null && (!cc1110OldVer.equals(""))){
			// Only the first space-separated token is compared, e.g. "1.2 rc" becomes "1.2"; mcu
			// versions are compared whole.
			String[] arr1 = cc1110OldVer.split(" ");
			cc1110OldVer = arr1[0];
			if (cc1110NewVer!=null){
				String[] arr2 = cc1110NewVer.split(" ");
				cc1110NewVer = arr2[0];
			}
			boolean bMcu = false;
			boolean bCC11 = false;
			if (mcuNewVer!=null && mcuOldVer!=null){
				bMcu = compareStringVersionSize(mcuOldVer, mcuNewVer);
			}
			if (cc1110NewVer!=null && cc1110OldVer != null){
				bCC11 = compareStringVersionSize(cc1110OldVer, cc1110NewVer);
			}
			
			String imsgValue = getValues(ATR.otaMsg.toString());
			String imsgTime = getUpdTime(ATR.otaMsg.toString());
		
			if ( (bMcu || bCC11) && "1".equals(onlineStatus)) {
					if ( "".equals(imsgValue) && !"0".equals(imsgTime)) {
						value = -1;
					} else {
						value = 1;	
					}
			} 
		}
		return value; 
	}
	
  /**
   * Compare string size, part by part between the dots. The shorter of two parts is padded with
   * leading zeros, so 10 is after 9 and letters compare as text.
   * @param oldValue
   * @param newValue
   */
    private static boolean compareStringVersionSize(String oldValue , String newValue) {
    	// Returns true only when newValue is greater. A missing part pads to zeros, so "1.2"
    	// against "1.2.0" counts as equal and gives false.
    	String[] olds = oldValue.split("\\.");
    	String[] nws = newValue.split("\\.");
    	for (int part = 0; part < olds.length || part < nws.length; part ++){
    		String old = part < olds.length ? olds[part] : "";
    		String nw = part < nws.length ? nws[part] : "";
    		int i = Math.max(old.length(), nw.length());
    		StringBuilder tmpBuilder1 = new StringBuilder();
    		for (int count = old.length() ; count < i ; count ++){
    			tmpBuilder1.append("0");
    		}
    		old = tmpBuilder1.append(old).toString();

    		StringBuilder tmpBuilder2 = new StringBuilder();
    		for (int count = nw.length() ; count < i ; count ++){
    			tmpBuilder2.append("0");
    		}
    		nw = tmpBuilder2.append(nw).toString();

    		if (!nw.equals(old)) {
    			return nw.compareTo(old) > 0;
    		}
    	}
		return false;
	}
    
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so ticks and replies
     * are both handled there.
     */
    Handler mHandler = new Handler(){

    	@Override
    	public void handleMessage(Message msg){
    		// Only MSG_OTA_MESSAGE carries an OTA status. Any other "what" is a timer tick count
    		// and triggers a fresh attribute query.
    		if (msg.what == MSG_OTA_MESSAGE){
	    		if(msg.obj == null){
	    			checkOTAStatus();
	    		}else{
		    		String result = msg.obj.toString();
		    		// A value of "0" or no value means the upgrade is still running; any other
		    		// value is ignored.
		    		if(result.equals("0")){
		    			checkOTAStatus();
		    		}else if(result.equals("1")){
		    			// Cancelled before reporting so no further ticks query the device.
		    			cancelTimerTask();
		    			sendSucessMessage();
		    		}
	    		}
    		}else{
    			getOTAAttribute();
    		}
    	}
   	};
    
	public void startUpgrade(){
		DataTask dataTask = new DataTask();
		dataTask.execute("ota",mDevId);
		mTimer = new Timer();
		mTimer.schedule(new MyTimerTask(), TIMER_PERIOD, TIMER_PERIOD);
	}
	
	private void checkOTAStatus() {
		// Failure is reported only when a status check finds exactly 20 ticks, about 20 seconds.
		if(mTimerCount == 20){
			sendFailedMessage();
			cancelTimerTask();
		}
	}
	
	private void sendFailedMessage(){
		Message msg = new Message();
		// OTA timeout
		msg.what = DeviceListActivity.MSG_UPGRADE_FAILED;
		mDeviceHandler.sendMessage(msg);
	}
	
	private void sendSucessMessage(){
		Message msg = new Message();
		// OTA success
		msg.what = DeviceListActivity.MSG_UPGRADE_SUCCESS;
		mDeviceHandler.sendMessage(msg);
	}
	
	private void cancelTimerTask() {
		// A cancelled Timer cannot be rescheduled, so startUpgrade creates a new one.
		mTimerCount = 0;
    	mTimer.cancel();
	}
	
	private void getOTAAttribute(){
		DataTask dataTask = new DataTask();
		dataTask.execute("get",ATR.otaMsg.toString());
	}
	
	/**
	 * Runs the network calls off the UI thread: "ota" triggers the device in params[1], and
	 * anything else queries the attribute named in params[1].
	 */
	private class DataTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {

			if (params[0].equals("ota")) {
				ArrayentMsgManager.startOTATrigger(params[1]);
			}else{
				// getDeviceAttribute asks about Msg.devId, which a list refresh may have moved.
				Msg.devId = mDevId;
				ArrayentMsgManager.getDeviceAttribute(params[1], listener);
			}
			return null;
		}
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; the tick number becomes the message code.
			mTimerCount ++;	
			System.out.println("-------------mTimerCount " + mTimerCount);
			mHandler.sendEmptyMessage(mTimerCount);
		}
	}
}
