/*
 * Shows the user's thermostat devices and keeps them current by polling the account's device list
 * once a minute on a background thread. Each list reply is turned into Device objects and shown,
 * then one attribute request goes out per device, and presence requests follow once every device
 * has replied. Requests run in ArrayentDataTask; their replies come back through two listeners,
 * which turn them into Messages for the main-thread handler, and the handler starts the next step.
 * Adding a device goes through authorize, then add, then a list reload; opening a device goes
 * through its value list, then tz, dst and systype, and the systype reply picks the next screen.
 * The device list, the reply count and the shared Msg.devId are the state these steps read and
 * overwrite between calls.
 */
package com.calvirio.it500.activity.devicelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.terms.MarketingActivity;
import com.calvirio.it500.activity.terms.PrivacyActivity;
import com.calvirio.it500.activity.terms.TermsActivity;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.adapter.DeviceAdapter;
import com.calvirio.it500.database.Device;
import com.calvirio.it500.listener.ArrayentAttrListener;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;
import com.calvirio.it500.ota.OTAUpgradeManager;
import com.calvirio.it500.terms.UserTermsUpdate;
import com.calvirio.it500.view.DeviceListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceListActivity extends BaseActivity {
	/** message id */
	private static final int MSG_GET_DEVLIST = 1002;
	private static final int MSG_TIMEZONE = 1003;
	private static final int MSG_DEVAUTH = 1004;
	private static final int MSG_ADD_DEV = 1005;
	private static final int MSG_REMOVE_DEV = 1006;
	private static final int MSG_SYSTYPE = 1007;
	private static final int MSG_GET_DEVATTRI_VALUE_LIST = 1009;
	/**
	 * Public ids from here on are also handled by the handler below, and msg.obj carries either a
	 * Device or a device id, as each case casts it.
	 */
	public static final int MSG_START_REMOVE_DEVICE = 1010;
	public static final int MSG_SHOW_UPGRADE = 1011;
	public static final int MSG_UPGRADE_FAILED = 1012;
	public static final int MSG_UPGRADE_SUCCESS = 1013;
    public static final int MSG_MODIFY_DEVNAME = 1014;
    public static final int MSG_SHOW_KEYBOARD = 1015;
    public static final int MSG_START_OPERATE_DEVICE = 1016;
    public static final int MSG_UPGRADE_MCU_SUCCESS = 1017;
    private static final int MSG_SET_DEV_NAME = 1018;
    public static final int MSG_NO_OTA = 1019;
    public static final int MSG_REBOOT = 1020;
    public static final int MSG_GET_PRESENCE_INFO = 1021;
    public static boolean isOTA = false;
    /**
     * Filled from the latest getDeviceValueList reply and kept static, so it outlives this
     * activity instance.
     */
    public static Map<String, Object> deviceValueList = null;    
	   /**
	    * Read from the user value list under marketing_choice and passed to MarketingActivity;
	    * null until that reply arrives.
	    */
	   private String marketingChoice;
	   /**
	    * Lets termsHandler fire only once per activity instance, although getMarketingValue runs
	    * on every onStart.
	    */
	   private boolean termsDone = false;
    /**
     * Receives single attribute values read through CommandManagement for the attribute names sent
     * by sendCommonMsg. Every reply still sends a Message; for dst or a null tz, what stays 0,
     * which no handler case matches.
     */
    ArrayentAttrListener attrListener = new ArrayentAttrListener(){
		public void onSuccess(String msgName, String value) {
			Message msg = new Message();
			if (msgName.equalsIgnoreCase(Msg.ATR.systype.toString())) {
				msg.what = MSG_SYSTYPE;
				msg.obj = value;
			} else if (msgName.equalsIgnoreCase(Msg.ATR.tz.toString())) {
				if ( value != null ){
					// The time zone is applied to NtpClient before MSG_TIMEZONE asks for dst, so
					// dst is read only after tz is set.
					NtpClient.setTimeInfo(Integer.parseInt(value));
					msg.what = MSG_TIMEZONE;
				}
			} else if ( msgName.equalsIgnoreCase(Msg.ATR.dst.toString())){
				// A missing value or "0" passes true to setDstTime and any other value passes
				// false; onError also passes true, so a failed read ends like a missing one.
				if ( value == null || value.equals("0") ){
					NtpClient.setDstTime(true);
				} else {
					NtpClient.setDstTime(false);
				}
			} else if (msgName.equalsIgnoreCase(Msg.ATR.desc.toString())) {
				msg.obj = value;
				msg.what = MSG_SET_DEV_NAME;
			}
			handler.sendMessage(msg);
		};
		public void onError( String msgName){
			if ( msgName.equalsIgnoreCase(Msg.ATR.dst.toString())){
				NtpClient.setDstTime(true);
			}
		}
    };
	private Button btnAddDevice;
	private LinearLayout llViewDevice = null;
	private Button btnSubmit;
    private EditText devName1;
    private EditText devName2;
    /**
     * Holds the first name part between submit and the deviceAuth reply, when sendAddDeviceMsg
     * adds the device under it.
     */
    private String newDeviceName = "";
    /**
     * Type sent with every addDeviceToUser request.
     */
    private String typeName = "IT500";
    /**
     * Counts attribute replies in the current polling cycle and is reset to 0 before each device
     * list request.
     */
    private int attrReplyCount = 0;
    private DeviceListView devListView = null;
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Raw getDeviceList reply, assigned in the listener and read in the handler; devices is built
     * from its device0, device1, ... entries.
     */
    private Map<String, Object> deviceList = null;
    /**
     * Turns command replies into handler messages, storing the Hashtable in a field or in msg.obj.
     * onRequestFault is empty, so a failed command sends nothing and the chain it belongs to stops
     * there.
     */
    ArrayentResponseListener listener = new ArrayentResponseListener() {
		public void onSuccess(String msgName,
				Hashtable<String, Object> hTable) {
			Message msg = new Message();
			if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceList.toString())) {
				msg.what = MSG_GET_DEVLIST;
				deviceList = hTable;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
				// Value list replies go to the MSG_GET_VALUE_LIST case in handler, which then
				// requests tz and systype.
				msg.what = MSG_GET_VALUE_LIST;
				deviceValueList = hTable;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceAttributesWithValues.toString())) {
				msg.what = MSG_GET_DEVATTRI_VALUE_LIST;
				msg.obj = hTable;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.getDevicePresenceInfo.toString())) {
				msg.what = MSG_GET_PRESENCE_INFO;
				msg.obj = hTable;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.deviceAuth.toString())) {
				// deviceAuth returns the device id, which is stored in the shared Msg.devId before
				// MSG_DEVAUTH leads to the add.
				Msg.devId = (String) hTable.get(Msg.ATR.devId.toString());
				msg.what = MSG_DEVAUTH;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.addDeviceToUser.toString())) {
				msg.what = MSG_ADD_DEV;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.removeDeviceFromUser.toString())) {
				msg.what = MSG_REMOVE_DEV;
			} else if (msgName.equalsIgnoreCase(Msg.CMD.setDeviceAttribute.toString())){
				// A successful rename re-reads desc, and that reply arrives as MSG_SET_DEV_NAME;
				// the message sent below keeps what at 0 and matches no case.
				sendCommonMsg(Msg.ATR.desc.toString());
			}
			handler.sendMessage(msg);
		};

		public void onRequestFault(String msgName, String errorCode,
				String errorMsg) {
		};
	};
	/**
	 * Latest attribute table per device id. It is rebuilt empty on every onStart and read by the
	 * upgrade dialog.
	 */
	private Hashtable<String, Hashtable<String, Object>> allDeviceAttrValue = null;

    public Hashtable<String, Hashtable<String, Object>> getAllDeviceAttrValue() {
		return allDeviceAttrValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		initWidget();
		initEvent();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    setIconIndicate(3);
	    updateTermsView();
	    // A fresh map is made before the timer's first request, so attribute tables from earlier
	    // visits are dropped.
	    allDeviceAttrValue = new Hashtable<String, Hashtable<String, Object>>();
	    startTimer();
	    getMarketingValue();
	}
	
	@Override
	protected void onStop() {
	    LogUtil.trace(Log.VERBOSE, "DeviceListActivity onStop");
	    // The poll is stopped before super.onStop, so no new list request starts while the screen
	    // is hidden; tasks already queued still run.
	    stopTimer();
	    super.onStop();
	}
	
	private void getMarketingValue() {
	    ArrayentMsgManager.getUserValueList(new ArrayentResponseListener() {
			@Override
			public void onSuccess(String msgName,
					Hashtable<String, Object> hTable) {
			    marketingChoice = (String) hTable.get("marketing_choice");
			    // termsDone is set here, so only the first successful reply starts the terms
			    // update.
			    if ( !termsDone ){
			    	termsDone = true;
			    	termsHandler.sendEmptyMessage(0);
			    }
			}

			@Override
			public void onRequestFault(String msgName, String errorCode,
					String errorMsg) {
				
			}
		});
	}
	
	private void updateTermsView() {
        // The base class's zone, holiday and setting menu buttons serve as the terms, privacy and
        // marketing entries on this screen.
        Button termsMenu = getZoneMenu();     
        Button privacyMenu = getHolidayMenu();
        Button marketingMenu = getSettingMenu();
        
        termsMenu.setBackgroundResource(R.drawable.terms_conditions);
        privacyMenu.setBackgroundResource(R.drawable.privacy_policy);
        marketingMenu.setBackgroundResource(R.drawable.marketing_choice);
        
        termsMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(DeviceListActivity.this, TermsActivity.class);
	 		      startActivity(intent);
			}
        });
        
        privacyMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(DeviceListActivity.this, PrivacyActivity.class);
	 		      startActivity(intent);
			}
        });
        
        marketingMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes required=false with the last stored marketing choice, which is null if
				// the user value list has not replied yet.
				gotoMarketingChoiceView(false, marketingChoice);
			}
        });
	}
	
	private void gotoMarketingChoiceView(boolean required, String value) {
		Intent intent = new Intent(this, MarketingActivity.class);	
		intent.putExtra("required", required);
		intent.putExtra("value", value);
		startActivity(intent);
	}
	
    /**
     * Both fields are volatile because TimeThread reads them on its own thread while startTimer
     * and stopTimer write them.
     */
    private volatile boolean allLoop = false;
    private volatile TimeThread mTimeThread = null;
    
    private void startTimer() {
	    allLoop = true;
	    // When a thread is still referenced, only allLoop is set, and that thread goes on with its
	    // current wait.
	    if ( mTimeThread == null ){
		    mTimeThread = new TimeThread();
		    mTimeThread.start();
	    } 
    }
    
    /**
     * The thread exits after its current one-second sleep, or at its next pass once it is no longer
     * the referenced one. Dropping the reference lets the next startTimer create a new thread.
     */
    public void stopTimer() {
    	allLoop = false;
	    mTimeThread = null;
    }

	/**
	 * Polls each minute. Every pass resets attrReplyCount, queues a device list request and then
	 * waits in one-second steps. Example: after 60 sleeps count is 60, 60*1000 < 60*1000 fails,
	 * and the next pass begins.
	 */
	private class TimeThread extends Thread {
		public void run() {   
	    	while( allLoop && mTimeThread == this ){
		    	attrReplyCount = 0;
		    	new ArrayentDataTask().execute("getDeviceList");
		        int count = 0;
		        do {
			        try {
						Thread.sleep(1*1000);
						count++;
			        } catch (InterruptedException e) {
				        e.printStackTrace();
				        // An interrupt ends the wait early, and the outer loop sends a new request
				        // at once if this thread is still current.
				        break;
			        }
		        } while(allLoop && count*1000 < 60*1000);
	    	}
		}
	}

	/**
	 * Only parms[0] is passed on, so this fits commands and attribute names that take no device or
	 * value arguments.
	 */
	private void sendCommonMsg(String... parms) {
		String cmd = parms[0];
		ArrayentDataTask task = new ArrayentDataTask();
		task.execute(cmd);
	}
    
	private void initWidget() {
		btnAddDevice = (Button) findViewById(R.id.btn_add_device);
		llViewDevice = (LinearLayout) findViewById(R.id.view_device);
		devName1 = (EditText) findViewById(R.id.txt_dev_name_part1);
        devName2 = (EditText) findViewById(R.id.txt_dev_name_part2);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        devListView = (DeviceListView) findViewById(R.id.dev_listview);
	}

	private void initEvent() {
		btnAddDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles the panel between VISIBLE and INVISIBLE; any other state, GONE included,
            	// becomes INVISIBLE. Each tap resets the fields to the STA prefix and an empty
            	// second part.
            	int flag = View.INVISIBLE;
            	if ( llViewDevice.getVisibility() == View.INVISIBLE ){
            		flag = View.VISIBLE;
            	}
            	llViewDevice.setVisibility(flag); 
            	devName1.setText("STA");
            	devName2.setText("");
            }
        });
        btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String part1 = devName1.getText().toString();
                String part2 = devName2.getText().toString();
                // Check both fields are filled in
                if ( "".equals(part1) || "".equals(part2) ){
                	showWarningDialog(DeviceListActivity.this, R.string.input_error);
                } else if ( !part1.startsWith("STA") ){
                	showWarningDialog(DeviceListActivity.this, R.string.error_device_msg);
                } else {
					// Only part1 is kept for the later add, while both parts go to deviceAuth.
					newDeviceName = part1;
					String cmd = Msg.CMD.deviceAuth.toString();
					ArrayentDataTask task = new ArrayentDataTask();
					task.execute(cmd, part1, part2);
                }
            }
        });
	}
	
	/**
	 * Called from MSG_DEVAUTH once the device is authorized. Its reply, MSG_ADD_DEV, resets the
	 * reply count and reloads the list.
	 */
	private void sendAddDeviceMsg(){
		String cmdName = Msg.CMD.addDeviceToUser.toString();
		ArrayentDataTask task = new ArrayentDataTask();
		task.execute(cmdName, newDeviceName, typeName);
	}
	
	/**
	 * Nothing is sent until the user taps yes; no or dismissing the dialog leaves the device in
	 * place. No dialog is built while currentActivity is finishing.
	 */
	private void sendRemoveDeviceMsg(final String mDeviceId){
		if(!currentActivity.isFinishing()){
            new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_tip)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	new ArrayentDataTask().execute(Msg.CMD.removeDeviceFromUser.toString(),mDeviceId);
                        }
                    })
                    .setNegativeButton(R.string.no,null)
                    .show();
		}
	}
	private void sendGetDeviceAttrValues(){
		// One attribute request per device. Each reply arrives as MSG_GET_DEVATTRI_VALUE_LIST and
		// advances attrReplyCount.
		if ( deviceList != null && deviceList.size() > 0 ){
			String mDeviceId = null;
			String mDeviceType = null;
			for ( int i=0,size=devices.size(); i < size; i ++){
				mDeviceId = devices.get(i).getDevId();
				mDeviceType = devices.get(i).getTypeId();
				new ArrayentDataTask().execute(Msg.CMD.getDeviceAttributesWithValues.toString(), mDeviceId, mDeviceType);
			}
		}
	}
	private void setListDevices(){
		devices = new ArrayList<Device>();
		if ( deviceList != null && deviceList.size() > 0 ){
			// Keys are read as device0 up to device(size-1), and missing ones are skipped.
			// Example: a reply holding device0 and device1 gives two devices; any other key raises
			// size and adds one more lookup that finds nothing.
			for (int i = 0; i < deviceList.size(); i ++){
				Device d = (Device) deviceList.get("device"+i);
				if (d != null){
					LogUtil.trace(Log.VERBOSE, "device id = "+d.getDevId());
					devices.add(d);
				}
			}
		}
	}
	private void setDescName( String descName ){
		// devices stays empty when deviceList is null or empty; otherwise it is rebuilt, and only
		// the entry whose id equals Msg.devId gets the new name.
		devices.clear();
		if ( deviceList != null && deviceList.size() > 0 ){
			devices = new ArrayList<Device>();
			for ( int i = 0; i < deviceList.size(); i ++ ){
				Device d = (Device) deviceList.get("device"+i);
				if ( d != null && d.getDevId().equals(Msg.devId) ){
					d.setDescName(descName);
				}
				if ( d != null ){
					devices.add(d);
				}
			}
		}				
	}
	private void updateViewData(){
		// Every refresh hides the add-device panel and builds a new DeviceAdapter from devices,
		// handing it handler.
		llViewDevice.setVisibility(View.INVISIBLE);
		DeviceAdapter mAdapter = new DeviceAdapter(this,handler);
		mAdapter.clear();
		mAdapter.addAll(devices);
		devListView.setAdapter(mAdapter);
	}
	
	private void sendPresenceCommand(){
		// Counted on every attribute reply, including empty ones. Example: with 3 devices the
		// third reply sends three presence requests, and a fourth reply in the same cycle sends
		// none.
		attrReplyCount++;
		// Query presence only once attribute replies have arrived for every device
		if ( attrReplyCount == devices.size() ){
			String mDeviceId = null;
			for ( int j=0,size=devices.size(); j < size; j ++){
				mDeviceId = devices.get(j).getDevId();
				new ArrayentDataTask().execute(Msg.CMD.getDevicePresenceInfo.toString(), mDeviceId);
			}
		}
	}
	
	private void goPageForSystemType(String systemType){
		// "0" opens CurrentTemp for room z1room; every other value opens ZoneActivity, started
		// through currentActivity.
		if(systemType.equals("0")){
            Bundle bundle=new Bundle();
            bundle.putString("roomType", "z1room");
            Intent intent=new Intent(this, CurrentTemp.class);
            intent.putExtras(bundle);
            startActivity(intent);
		}else{
            Intent intent1 = new Intent();
            intent1.setClass(currentActivity, ZoneActivity.class);
            currentActivity.startActivity(intent1);
		}
	}
    /**
     *  hide keyboard
     */
    private void hideSoftKeyBoard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /*
     * set device attribute
     */
    private void setAttribute(Device mDevice, String key, String value) {
        // Msg.devId is set first because setDeviceAttribute gets only key and value here, and the
        // later desc reply is matched on Msg.devId in setDescName.
        Msg.devId = mDevice.getDevId();
    	ArrayentDataTask task = new ArrayentDataTask();
    	task.execute(Msg.CMD.setDeviceAttribute.toString(), key, value);
    }
    
     private void setUserAttribute( String name, String value ){    	 
    	 // Both callbacks are empty, so the result of this request is not reported.
    	 ArrayentMsgManager.setUserAttribute(new ArrayentResponseListener(){
			@Override
			public void onSuccess(String msgName,
					Hashtable<String, Object> hTable) {
				
			}

			@Override
			public void onRequestFault(String msgName, String errorCode,
					String errorMsg) {
				
			}
    		 
    	 }, name, value);
     }

	/**
	 * Runs one Arrayent request off the main thread for each execute; parms[0] picks the request
	 * and the rest are its arguments. Replies come back through listener or attrListener, never
	 * through the task's result, which is always null.
	 */
	class ArrayentDataTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... parms) {
			String cmd = parms[0];
			if (cmd.equalsIgnoreCase(Msg.CMD.getDeviceList.toString())) {
				ArrayentMsgManager.getDeviceList(listener);
			} else if (Msg.CMD.getDeviceValueList.toString().equals(cmd)) {
				ArrayentMsgManager.getDeviceValueList(listener, parms[1]);
			} else if (Msg.CMD.getDeviceAttributesWithValues.toString().equals(cmd)) {
				ArrayentMsgManager.getDeviceAttributesWithValues(listener, parms[1], parms[2]);
			} else if (Msg.CMD.getDevicePresenceInfo.toString().equals(cmd)) {
				ArrayentMsgManager.getDevicePresenceInfo(listener, parms[1]);
			} else if (Msg.CMD.deviceAuth.toString().equals(cmd)) {
				ArrayentMsgManager.deviceAuth(parms[1],parms[2], listener);
			} else if (Msg.CMD.addDeviceToUser.toString().equals(cmd)) {
				ArrayentMsgManager.addDeviceToUser(parms[1], parms[2], listener);
			} else if (Msg.CMD.removeDeviceFromUser.toString().equals(cmd)) {
				ArrayentMsgManager.removeDeviceFromUser(parms[1], listener);
			} else if (Msg.CMD.getDeviceAttribute.toString().equals(cmd)) {
				ArrayentMsgManager.getDeviceAttribute(parms[1], listener);
			} else if (Msg.CMD.setDeviceAttribute.toString().equals(cmd)) {
				ArrayentMsgManager.setDeviceAttribute(parms[1], parms[2], listener);
			}  else {
				// Any other first argument is taken as an attribute name and read from the device
				// value list, as sendCommonMsg does for tz, dst, systype and desc.
				CommandManagement.getValueFromDevValueList(cmd, attrListener);
			}
			return null;
		}
	}
	/**
	 * Created with the activity on the main thread, so UserTermsUpdate is built and started there
	 * whatever thread delivered the user value list.
	 */
	private Handler termsHandler = new Handler(){
		public void handleMessage(Message msg) {	
			new UserTermsUpdate(DeviceListActivity.this, new UserTermsUpdate.UserTermsUpdateCallback() {
				@Override
				public void done() {
				}
		    }).start();
		};
	};
	/**
	 * Runs on the main thread and chains the requests. MSG_GET_DEVLIST leads to attribute
	 * requests, then presence. MSG_DEVAUTH leads to add, then a list refresh. MSG_GET_VALUE_LIST
	 * leads to tz and systype, and MSG_TIMEZONE to dst.
	 */
	public Handler handler = new Handler() {
		@SuppressWarnings("fallthrough")
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case MSG_GET_DEVLIST:
				// Order matters here: devices is rebuilt before the view and before the attribute
				// requests, which loop over devices.
				setListDevices();
				updateViewData();
				sendGetDeviceAttrValues();
				break;
			case MSG_SET_DEV_NAME:
                setDescName(msg.obj.toString());
                updateViewData();
                break;
			case MSG_TIMEZONE:
				sendCommonMsg(Msg.ATR.dst.toString());
				break;
			case MSG_GET_DEVATTRI_VALUE_LIST:
				sendPresenceCommand();
				// The reply count goes up before the table is applied, so presence requests can go
				// out before the last device's values are shown.
				showDetailInfo4Attribute((Hashtable<String, Object>) msg.obj);
				break;
			case MSG_GET_PRESENCE_INFO:
				Hashtable<String, Object> presence = (Hashtable<String, Object>) msg.obj;
				showPresence4Device((String) presence.get(Msg.ATR.onlinestatus.toString()), (String) presence.get(Msg.ATR.devId.toString()));
				break;
			case MSG_SYSTYPE:
				goPageForSystemType(msg.obj.toString());
				break;
			case MSG_DEVAUTH:
				sendAddDeviceMsg();
				break;
			case MSG_ADD_DEV:
			case MSG_REMOVE_DEV:
			    // Resetting the count keeps the new list's attribute replies from adding to the
			    // old cycle's total.
			    attrReplyCount = 0;
			    sendCommonMsg(Msg.CMD.getDeviceList.toString());
				break;
			case MSG_GET_VALUE_LIST:
		        sendCommonMsg(Msg.ATR.tz.toString());
		        sendCommonMsg(Msg.ATR.systype.toString());
		        break;
			case MSG_SHOW_KEYBOARD:

				break;
			case MSG_MODIFY_DEVNAME:
                hideSoftKeyBoard();
                Device device = (Device) msg.obj;
                // The new name is already on the Device object, and its desc value is written to
                // that device.
                setAttribute(device, Msg.ATR.desc.toString(), device.getDescName());
                break;
			case MSG_START_REMOVE_DEVICE:
			    String devId = msg.obj.toString();
			    sendRemoveDeviceMsg(devId);
			    break;
			case MSG_SHOW_UPGRADE:
                Device d = (Device) msg.obj;
                // The upgrade target is kept before the dialogs open, because mUpgradeOnClick
                // reads it after a refresh may have pointed Msg.devId at a rebooted device.
                Msg.devId = d.getDevId();
                Msg.typeId = d.getTypeId();
                upgradeDevId = d.getDevId();
                showUpgradeDialog();
                break;
			case MSG_NO_OTA :
				showLowBatteryDialog();
				break;
			case MSG_START_OPERATE_DEVICE:	
				Msg.devId = msg.obj.toString();
				// The device is chosen through Msg.devId. Its value list reply (MSG_GET_VALUE_LIST)
				// triggers tz and systype, and the systype reply opens the next screen.
				new ArrayentDataTask().execute("setDeviceAttribute", Msg.ATR.F.toString(),"60");
				// Both tasks are queued after Msg.devId is set: the first writes 60 to attribute
				// F, the second loads this device's value list.
				new ArrayentDataTask().execute("getDeviceValueList", Msg.devId);
				break;
			case MSG_UPGRADE_FAILED:
				showWarningDialog(DeviceListActivity.this, R.string.upgrade_failed);
				break;
			case MSG_UPGRADE_SUCCESS:
				showMessageDialog(DeviceListActivity.this,R.string.ota_upgrade,R.string.upgrade_success);
				// Polling resumes after a successful upgrade; startTimer starts a thread only when
				// none is referenced.
				startTimer();
			    break;
            case MSG_UPGRADE_MCU_SUCCESS:
                break;
            case MSG_REBOOT:
                Device dv = (Device) msg.obj;
                setAttribute(dv, Msg.ATR.sysreboot.toString(), "1");
                break;
			}
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * Only the first device with a matching id is updated; an id not in devices changes nothing.
	 */
	private void showPresence4Device( String presence, String devId ){
		for ( int i=0; i < devices.size(); i ++ ){
			if ( devId.equals(devices.get(i).getDevId()) ){
				Device temp = devices.get(i);
				temp.setOnlineStatus(presence);
				updateViewData();
				sendReboot(presence, temp);
				break;
			}
		}
	}
	
    /**
     * Each entry maps a device id to its attribute table. Tables are stored for every id, even ids
     * not in devices, so the upgrade dialog can find them later.
     */
    private void showDetailInfo4Attribute(Hashtable<String, Object> hTable) {
        LogUtil.trace(Log.VERBOSE, "hTable.size() = " + (hTable == null ? 0 : hTable.size()));
        if (hTable != null && hTable.size() > 0) {
            Iterator iterator = hTable.entrySet().iterator();
            Map.Entry mEntry = null;
            String devId = null;
            Hashtable<String, Object> devAttrValueList = null;
            while (iterator.hasNext()) {
                mEntry = (Map.Entry) iterator.next();
                devId = mEntry.getKey().toString();
                devAttrValueList = (Hashtable<String, Object>) mEntry.getValue();
                allDeviceAttrValue.put(devId, devAttrValueList);
                for ( int i=0; i < devices.size(); i ++ ){
					if ( devId.equals(devices.get(i).getDevId()) ){					
						Device temp = devices.get(i);
                        // The three getValues reads take no table and come after isUpdate on this
                        // device's table.
                        int  update = OTAUpgradeManager.isUpdate(devAttrValueList);
						String descName = OTAUpgradeManager.getValues(Msg.ATR.desc.toString());
						String lineStatus = OTAUpgradeManager.getValues(Msg.ATR.onlinestatus.toString());
						String batteryStatus = OTAUpgradeManager.getValues(Msg.ATR.batterystatus.toString());					
						temp.setUpdate(update);	
                        temp.setDescName(descName);
						temp.setOnlineStatus(lineStatus);
						temp.setBatteryStatus(batteryStatus);						
						// The view is rebuilt once for each matched device, and a missing or "0"
						// online status then queues a reboot.
						updateViewData();
						sendReboot(lineStatus, temp);
						break;
                    }
                }
            }
        }
    }
    
    private void sendReboot( String lineStatus, Device mDevice ){
        // A null, empty or "0" online status sends MSG_REBOOT, which sets sysreboot to "1" on that
        // device. It repeats on every attribute refresh while the status stays so.
        if (lineStatus == null || lineStatus.equals("") || lineStatus.equals("0")) {          
            Message msg = new Message();
            msg.what = MSG_REBOOT;
            msg.obj = mDevice;
            handler.sendMessage(msg);
        }
    }
    
	/**
	 * A one-button dialog whose OK only dismisses it.
	 */
	private void showLowBatteryDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.lowbattery_dialog, (ViewGroup) findViewById(R.id.ll_low_battery));
		Button btnOK1 = (Button) layout.findViewById(R.id.btn_ok); 
		 final AlertDialog dialog1 = new AlertDialog.Builder(this).setView(layout).create();
		 btnOK1.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog1.dismiss();
		        }
		    });
		 dialog1.show();		 
	}
    /**
     * show update dialog
     */
    private ImageButton btnOK1;
    private ImageButton btnOK2;
    private Button btnCancel2;

    /**
     * Replaced on every showUpgradeDialog, so mUpgradeOnClick compares against the newest buttons
     * only.
     */
    private AlertDialog dialog1;
    private AlertDialog dialog2;
    /**
     * Key into allDeviceAttrValue when the upgrade starts; if no attribute reply for it was stored
     * since onStart, the manager gets null.
     */
    private String upgradeDevId;

    private void showUpgradeDialog() {
        LayoutInflater inflater = getLayoutInflater();

        // Update device
        View layout = inflater.inflate(R.layout.upgrade_dialog1, (ViewGroup) findViewById(R.id.dialog));
        btnOK1 = (ImageButton) layout.findViewById(R.id.btn_upgrade_ok);
        dialog1 = new AlertDialog.Builder(this).setView(layout).create();

        View layout2 = inflater.inflate(R.layout.upgrade_dialog2, (ViewGroup) findViewById(R.id.dialog));
        btnOK2 = (ImageButton) layout2.findViewById(R.id.btn_upgrade_ok);
        btnCancel2 = (Button) layout2.findViewById(R.id.btn_upgrade_cancel);
        dialog2 = new AlertDialog.Builder(this).setView(layout2).create();

        btnOK2.setOnClickListener(mUpgradeOnClick);

        btnCancel2.setOnClickListener(mUpgradeOnClick);

        btnOK1.setOnClickListener(mUpgradeOnClick);

        // Only the first dialog is shown here; the second opens from its OK button.
        dialog1.show();
    }

    /**
     * Two-step confirm: OK in the first dialog opens the second, OK there starts OTAUpgradeManager
     * with handler and the stored table, and cancel only closes the dialog.
     */
    View.OnClickListener mUpgradeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnOK1) {
                dialog1.dismiss();
                dialog2.show();
            } else if (v == btnOK2) {
                dialog2.dismiss();
                Hashtable<String, Object> list = allDeviceAttrValue.get(upgradeDevId);
                OTAUpgradeManager mManager = new OTAUpgradeManager(handler, upgradeDevId, list);
                mManager.startUpgrade();
            } else if (v == btnCancel2) {
                dialog2.dismiss();
            }
        }
    };

}
