/*
 * Shows a device's hour format and frost temperature and keeps them current by fetching the device
 * value list about once a minute while the screen is visible. onStart starts a TimeThread that
 * launches GetDataTask, which asks ArrayentMsgManager for the list. The shared gListener stores
 * the reply in DeviceListActivity.deviceValueList and posts MSG_GET_VALUE_LIST to mHandler. The
 * handler then reads tempunit, hourformat and frosttemp through CommandManagement and updates the
 * toggle and the frost text on the UI thread. Tapping the toggle sends setDeviceAttribute through
 * SetDataTask, the frost button opens FrostTempActivity with the current unit and frost point, and
 * onStop ends the polling.
 */
package com.calvirio.it500.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.frosttemp.FrostTempActivity;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.utils.TemperatureUtils;

import java.util.Hashtable;

public class SettingsActivity extends BaseActivity {

    /**
     * getMessage turns attribute names from fault replies into these codes.
     */
    private static final int MSG_TEMPUNIT = 1008;
    private static final int MSG_HOURFORMAT = 1009;
    private static final int MSG_FROST_TEMP = 1010;
    // widget
    private ToggleButton mbtnHourFormat = null;
    private TextView mtxtFrost = null;
    private ImageButton mbtnFrostMode = null;
    // attribute
    private volatile TimeThread mTimeThread;
    /**
     * getShowUnit and getFrostValue read "0" as Celsius and "1" as Fahrenheit; the defaults hold
     * until the first value list is processed.
     */
    private String mTempUnit = "0";
    private String mHourFormat = "0";
    /**
     * Stays null until the first value list is processed, and is passed to FrostTempActivity as
     * "frostPoint".
     */
    private String mFrostTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        initWidget();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.setIconIndicate(2);
        startTimer();
        initView();
    }

    @Override
    protected void onStop() {
        LogUtil.trace(Log.VERBOSE, "SettingActivity onStop");
        stopTimer();
        super.onStop();
    }

    private void initView() {
        // The frost button's click switches it to the glow drawable before leaving, so each return
        // through onStart puts back the plain look.
        this.mbtnFrostMode.setBackgroundResource(R.drawable.settings_forward_button_no_glow);
    }

    private void startTimer() {
        allLoop = true;
        // The null check stops a second thread from starting; stopTimer clears the reference, so
        // the next onStart creates a fresh thread.
        if (mTimeThread == null) {
            mTimeThread = new TimeThread();
            mTimeThread.start();
        }
    }

    private void stopTimer() {
        allLoop = false;
        // Dropping the reference lets the next onStart create a new thread; the old one leaves its
        // loop on its next allLoop check, or at its next pass if a new one has started.
        mTimeThread = null;
    }

    // init Widget
    private void initWidget() {
        mbtnHourFormat = (ToggleButton) this.findViewById(R.id.btn_hr);
        mtxtFrost = (TextView) this.findViewById(R.id.txt_frost);
        mbtnFrostMode = (ImageButton) this.findViewById(R.id.btn_frost_mode);

    }

    private void initEvent() {
        mbtnHourFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked toggle sends "1". Nothing reverts the toggle here if the request
                // fails, but the next poll sets it again from the device's stored value.
                String value = "0";
                if (mbtnHourFormat.isChecked()) {
                    value = "1";
                }
                setAttribute(Msg.ATR.hourformat.toString(), value);
            }
        });
        mbtnFrostMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbtnFrostMode.setBackgroundResource(R.drawable.settings_forward_button_glow);
                Bundle b = new Bundle();
                b.putString("tempUnit", mTempUnit);
                b.putString("frostPoint", mFrostTemp);
                Intent intent = new Intent(SettingsActivity.this, FrostTempActivity.class);
                intent.putExtras(b);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * The handler is created while the activity is built on the main thread, so handleMessage runs
     * there; listener callbacks post to it instead of touching views directly.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                // device value list received
                case MSG_GET_VALUE_LIST:
                    getAllAttributeValue();
                    break;
                }
            } catch (Exception ex) {
                // Any exception from reading or formatting the values is printed and swallowed, so
                // a bad reply does not end the UI thread.
                ex.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    private String getAttributeValue(String name) {
        return CommandManagement.getValueFromDevValueList(name);
    }

    private void setAttribute(String name, String value) {
        String cmd = Msg.CMD.setDeviceAttribute.toString();
        SetDataTask task = new SetDataTask();
        task.execute(cmd, name, value);
    }

    private Message getMessage(String msgName) {
        Message msg = new Message();
        if (msgName.equalsIgnoreCase(Msg.ATR.tempunit.toString())) {
            msg.what = MSG_TEMPUNIT;
        } else if (msgName.equalsIgnoreCase(Msg.ATR.hourformat.toString())) {
            msg.what = MSG_HOURFORMAT;
        } else if (msgName.equalsIgnoreCase(Msg.ATR.frosttemp.toString())) {
            msg.what = MSG_FROST_TEMP;
        }
        // A name that matches none of the three attributes leaves what at 0.
        return msg;
    }

    ArrayentResponseListener gListener = new ArrayentResponseListener() {

        @Override
        public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
            // For any other command, what stays 0 and the message is still sent; the handler's
            // switch passes over it.
            Message msg = new Message();
            if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
                msg.what = MSG_GET_VALUE_LIST;
                // The table is stored before the message is sent, so it is already in place when
                // the handler reads attribute values.
                DeviceListActivity.deviceValueList = hTable;
            }
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRequestFault(String msgName, String errorCode, String errorMsg) {
            // A failed attribute request carries the last known local value as obj, which is null
            // only for the frost temperature.
            Message msg = getMessage(msgName);
            if (msgName.equalsIgnoreCase(Msg.ATR.tempunit.toString())) {
                msg.obj = mTempUnit;
            } else if (msgName.equalsIgnoreCase(Msg.ATR.hourformat.toString())) {
                msg.obj = mHourFormat;
            }
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Written on the UI thread and read by TimeThread, so it is volatile to keep the loop's view
     * current.
     */
    private volatile boolean allLoop = false;

    private void getAllAttributeValue() {
        mTempUnit = getAttributeValue(Msg.ATR.tempunit.toString());
        mHourFormat = getAttributeValue(Msg.ATR.hourformat.toString());
        mFrostTemp = getAttributeValue(Msg.ATR.frosttemp.toString());
        // Only "1" checks the toggle; "0" or any other value unchecks it.
        if (mHourFormat.equals("1")) {
            mbtnHourFormat.setChecked(true);
        } else {
            mbtnHourFormat.setChecked(false);
        }
        mtxtFrost.setText(this.getFrostValue(mFrostTemp) + this.getShowUnit());
    }

    private String getFrostValue(String value) {
        // Example: "1050" loses its first character to become "050". In Celsius that gives "0" +
        // "." + "5" = "0.5". A value shorter than two characters makes substring throw, and the
        // handler's catch absorbs it.
        if (value.length() == 4) {
            value = value.substring(1);
        }
        String fValue = "0";
        String tempValue;
        if (mTempUnit.equalsIgnoreCase("0")) {
            String intValue = value.substring(0, 1);
            String decValue = value.substring(1, 2);
            fValue = intValue + "." + decValue;
        } else if (mTempUnit.equalsIgnoreCase("1")) {
            // In Fahrenheit the value becomes "0.50" before conversion. The result is then padded
            // or cut to two characters, for example "5" to "05" and "32.9" to "32". Any unit other
            // than "0" or "1" returns "0".
            tempValue = value.substring(0, 1) + "." + value.substring(1);
            fValue = TemperatureUtils.toFahrenheit(tempValue);
            if (fValue.length() == 1)
                fValue = "0" + fValue;
            else {
                if (fValue.length() > 2) {
                    fValue = fValue.substring(0, 2);
                }
            }
        }
        return fValue;
    }

    public String getUnit() {
        return mTempUnit;
    }

    public String getShowUnit() {
        String result = this.getResources().getString(R.string.unit_c);
        if (mTempUnit.equals("1"))
            result = this.getResources().getString(R.string.unit_f);
        return result;
    }

    class GetDataTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... kind) {
            // The command is taken from the second argument; the first is the "all" label passed
            // by TimeThread.
            String cmd = kind[1];
            if (Msg.CMD.getDeviceValueList.toString().equals(cmd)) {
                ArrayentMsgManager.getDeviceValueList(gListener, Msg.devId);
            }
            return null;
        }
    }

    class SetDataTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... kind) {
            // Arguments are command, attribute name and value, in the order setAttribute passes
            // them.
            String cmd = kind[0];
            if (Msg.CMD.setDeviceAttribute.toString().equals(cmd)) {
                ArrayentMsgManager.setDeviceAttribute(kind[1], kind[2], gListener);
            }
            return null;
        }
    }

    private class TimeThread extends Thread {
        @Override
        public void run() {
            int count = 0;
            // The identity check makes an older thread exit once stopTimer cleared it or a newer
            // thread replaced it.
            while (allLoop && mTimeThread == this) {
                GetDataTask task = new GetDataTask();
                task.execute("all", Msg.CMD.getDeviceValueList.toString());
                count = 0;
                // refresh the device values every 60 seconds
                do {
                    try {
                        // Sixty one-second sleeps make up the minute, so clearing allLoop is
                        // noticed within about a second rather than after a full wait.
                        Thread.sleep(1000);
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the wait early, and the outer loop may then fetch
                        // again at once if polling is still on.
                        break;
                    }
                } while (allLoop && count * 1000 < 60000);
            }
        }
    }
}
