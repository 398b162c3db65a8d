/*
 * Shows one heating zone's room temperature, its six-program schedule on three linked wheels, and
 * Auto, Off and energy-save buttons, and sends setpoint and mode changes to the device. TimeThread
 * fetches the device value list each minute through GetDataTask. gListener.onSuccess stores that
 * list and posts MSG_GET_VALUE_LIST to handler, which reads the attributes back into fields and
 * redraws the screen. For a user action, the new value is kept in a temp* field and the buttons
 * are redrawn at once; SetMultiDataTask then sends the request, and only when it succeeds does
 * gListener copy the temp value into the state field. The arrow buttons open a 10-second edit
 * window, tracked by twiceCount, timeFlag and timeCount and closed by MyTimeThread. Both threads
 * start in onStart and are stopped in onStop and onDestroy.
 */
package com.calvirio.it500.activity.currenttemp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.TempBaseActivity;
import com.calvirio.it500.activity.currenttempset.CurrentTempSet;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.tempset.TempSet;
import com.calvirio.it500.adapter.CommonArrayAdapter;
import com.calvirio.it500.adapter.UnitArrayAdapter;
import com.calvirio.it500.constant.HolidayConstant;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;
import com.calvirio.it500.utils.TemperatureUtils;

import java.util.Hashtable;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * All state fields are written on the main thread through the two handlers, except the flags
 * marked volatile, which the background threads also read or write.
 */
public class CurrentTemp extends TempBaseActivity {
    private LinearLayout layoutCurrentTemp;
    private RelativeLayout layoutDisplayTemp;
    private LinearLayout layoutSetBK;
    private TextView ivSetTemperature;
    private TextView tvHeatingStatus;
    private ImageView ivRoomType;
    private ImageView ivLeafSwitch;
    private ImageView ivHeatingStatusImg;
    private ImageView ivTempStatus;
    private ImageView ivFrost;
    private TextView txtTempInt;
    private TextView txtTempDec;
    private TextView txtTempDot;
    private TextView txtTempUnit;
    private Button btnAuto;
    private Button btnOff;
    private Button btnEnergySave;
    private ImageButton btnNumAdd;
    private ImageButton btnNumSub;
    private WheelView wheelPorgram;
    private WheelView wheelTime;
    private WheelView wheelTemperature;
    /**
     * Index of the wheel row last scrolled to or clicked; startTempSetActivity uses it to choose
     * which program to open.
     */
    private int mCurrentItem;
    /**
     * Message codes for handler and mLongHandler, which branch on msg.what, so each code must
     * differ from the others.
     */
    private final int SET_SETPOINT = 1001;
    private final int MSG_SET_ENERGYSTATUS = 1002;
    private final int MSG_SET_OPTION = 1003;
    private final int MSG_TIME_START = 1004;
    private final int MSG_TIME_END = 1005;
    private final int SET_OPTION_ERROR = 1006;
    private final int MSG_SET_ADD = 1007;
    private final int MSG_SET_SUB = 1008;
    private final int MSG_STOP = 1009;
    private final int MSG_15_GET = 1010;
    /**
     * The minute poller keeps running only while it is the thread stored here, so setting this
     * field to null or to a new thread makes an old poller exit.
     */
    private volatile TimeThread mTimeThread;
    private Typeface fontFace;//Font
    private Button btnSet;
    private Button btnWeeklyDetail;

    OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {

        }

        public void onScrollingFinished(WheelView wheel) {
            int currentItem = wheel.getCurrentItem();
            wheelPorgram.setCurrentItem(currentItem);
            wheelTime.setCurrentItem(currentItem);
            wheelTemperature.setCurrentItem(currentItem);
        }
    };


    /**
     * Clicking a row on any wheel opens the edit screen for that program.
     */
    OnWheelClickedListener mWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            mCurrentItem = itemIndex;
            startTempSetActivity();
        }
    };

    /**
     * Keeps mCurrentItem on the row the wheel lands on, so a later click opens the right program.
     */
    OnWheelChangedListener mOnWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            mCurrentItem = newValue;
        }
    };
    /**
     * Always four characters after a refresh, because getPoint pads shorter values with zeros. It
     * stays "0000" until the first device list arrives.
     */
    private String setPoint = "0000";
    /**
     * runingMode "1" shows the hand icon and puts the setpoint into the current program's wheel
     * row; "0" shows the leaf icon and the plain schedule.
     */
    private String runingMode = "0";
    private String systemType;
    private String heatingStatus;
    private String option;
    private String frostActive = "0";
    private boolean isHoliday = false;
    private String zoneTemp;
    /**
     * Request names passed to setMultiAttribute. onSuccess compares the reported message name with
     * these strings to decide which pending temp* values become committed state.
     */
    private String SET_ES_RUNNINGMODE = "SET_ES_RUNNINGMODE";
    private String SET_ES = "SET_ES";
    private String SET_OPTION = "SET_OPTION";
    private String SET_POINT_RUNNINGMODE = "SET_POINT_RUNNINGMODE";
    private String SET_ES_OPTION = "SET_ES_OPTION";
    /**
     * Set while the activity is started. The minute poller and the one-shot 15-second refresh both
     * check it before they fetch.
     */
    private volatile boolean allLoop = false;
    /**
     * Counts arrow presses since the edit window opened. The first press only shows the stored
     * setpoint; from the second press on, each press changes it, and the Set button appears.
     */
    private int twiceCount = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_GET_VALUE_LIST is a full refresh. Values are read from the device list first,
            // then every part of the screen is redrawn from them.
            if (msg.what == MSG_GET_VALUE_LIST) {
                // Reads every value before drawing, because the drawing methods below depend on
                // fields such as option, systemMode and tempUnit.
                getAllAttributeValue();
                showTemperature(zoneTemp);
                showHolidayStatus();
                showScheduleInfo();
                setCurrentTempStatus();
            } else if (msg.what == MSG_SET_OPTION) {
                setCurrentTempStatus();
            } else if (msg.what == MSG_SET_ENERGYSTATUS) {
                setCurrentTempStatus();
                showScheduleStatus();
            } else if (msg.what == SET_SETPOINT) {
                showSetPointInfo();
                setCurrentTempStatus();
            } else if (msg.what == SET_OPTION_ERROR) {
                showTopView(option, energyStatus);
            } else if (msg.what == MSG_GET_DAYINFO) {
                // MSG_GET_DAYINFO aligns the selected wheel item with the current program.
                mCurrentItem = currentProgramIndex;
                showScheduleStatus();
            } else if (msg.what == MSG_TIME_START) {
                setTempStatus1();
            } else if (msg.what == MSG_TIME_END) {
                setTempStatus2();
            } else if (msg.what == MSG_15_GET) {
                GetDataTask task = new GetDataTask();
                task.execute("all", Msg.CMD.getDeviceValueList.toString());
                getAllAttribute415();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Number of 200 ms ticks since the last arrow press; the edit window closes at 50 ticks, which
     * is 10 seconds.
     */
    private int timeCount = 0;
    /**
     * True while the edit window is open. Arrow presses set it, and the Set button and
     * stopTempTimer clear it. MyTimeThread reads it from its own thread, which is why it is
     * volatile.
     */
    private volatile boolean timeFlag = false;
    /**
     * Keeps MyTimeThread looping; stopTempTimer clears it.
     */
    private volatile boolean golbalTimeFlag = false;
    private volatile MyTimeThread timeThread;
    /**
     * Pending values for a request in flight. They are copied into setPoint, runingMode, option
     * and energyStatus only by onSuccess.
     */
    private String tempPoint = "";
    /**
     * Text for the setpoint's wheel row as the user typed it, for example "21.5" in Celsius or
     * "70" in Fahrenheit. getRoomTempPoint writes it.
     */
    private String changeValue;
    private String tempRunningMode;
    private String tempOption;
    private String tempEnergyStatus;
    ArrayentResponseListener gListener = new ArrayentResponseListener() {
        // A failed request commits nothing. The buttons keep their pending look until the next
        // full refresh redraws them from the committed fields.
        public void onRequestFault(String messageName, String code, String msg) {
        }

        @Override
        public void onSuccess(String messageName, Hashtable<String, Object> result) {
            // Screen updates are posted to handler, so they run on the thread that created
            // handler, the activity's main thread, whichever thread delivers this callback.
            Message msg = new Message();
            if (messageName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
                msg.what = MSG_GET_VALUE_LIST;
                // The new list replaces the shared device value list before the redraw message is
                // queued.
                DeviceListActivity.deviceValueList = result;
            } else if (messageName.equals(SET_ES_RUNNINGMODE)) {
                energyStatus = tempEnergyStatus;
                runingMode = tempRunningMode;
                msg.what = MSG_SET_ENERGYSTATUS;
            } else if (messageName.equals(SET_ES))
            {
                energyStatus = tempEnergyStatus;
                msg.what = MSG_SET_ENERGYSTATUS;
            } else if (messageName.equals(SET_OPTION))
            {
                option = tempOption;
                msg.what = MSG_SET_OPTION;
            } else if (messageName.equals(SET_POINT_RUNNINGMODE))
            {
                // A setpoint write commits both values, then triggers the immediate and 15-second
                // refreshes rather than redrawing locally.
                setPoint = tempPoint;
                runingMode = tempRunningMode;
                msg.what = MSG_15_GET;
            } else if (messageName.equals(SET_ES_OPTION)) {
                // The Auto request commits none of its pending fields here. The following refresh
                // loads option, energy status and running mode from the device.
                msg.what = MSG_15_GET;
            }

            handler.sendMessage(msg);
        }
    };
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                // Short presses on either arrow share this branch. For example, with a stored
                // setpoint of 21.0 °C, the first press shows 21.0 and lights the arrows; a second
                // press on up shows 21.5 and reveals Set. Each press resets timeCount, which
                // restarts the 10-second window.
                if (id == btnNumAdd.getId() || id == btnNumSub.getId()) {
                    twiceCount++;

                    if (twiceCount == 1) {
                        showTemperature(setPoint);
                        btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
                        btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
                    } else if (id == btnNumAdd.getId()) {
                        changeTempTxtAdd();
                    } else {
                        changeTempTxtSub();
                    }
                    setTempStatus1();
                    timeFlag = true;
                    timeCount = 0;
                } else if (id == btnSet.getId()) {
                    // Clearing timeFlag makes MyTimeThread leave its countdown, reset twiceCount
                    // and post MSG_TIME_END, which restores the room temperature display.
                    timeFlag = false;
                    timeCount = 20;
                    setTempSet();
                } else if (id == btnWeeklyDetail.getId()) {
                    // Passes the schedule context on to the weekly detail screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("roomType", roomType);
                    bundle.putString("sType", scheduleType);
                    bundle.putString("hrType", hrType);
                    bundle.putString("tempUnit", tempUnit);
                    Intent intent = new Intent(CurrentTemp.this,CurrentTempSet.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == btnAuto.getId()) {
                    // Auto resets option, energy status and running mode to "0" together in a
                    // single request.
                    tempRunningMode = "0";
                    tempOption = "0";
                    tempEnergyStatus = "0";
                    showTopView(tempOption, tempEnergyStatus);
                    setOptionAuto();
                } else if (id == btnOff.getId()) {
                    // Off changes only the option. The energy button is drawn greyed whatever
                    // energyStatus is, because showTopView ignores that value when option is not
                    // "0".
                    tempOption = "1";
                    showTopView(tempOption, energyStatus);
                    setOptionOff();
                } else if (id == btnEnergySave.getId()) {
                    LogUtil.trace(Log.VERBOSE, "btnEnergySave clicked");
                    // The toggle is based on the committed energyStatus, not on a pending one.
                    // Turning energy save on also sends running mode "0".
                    if (energyStatus.equals("1")) {
                        tempEnergyStatus = "0";
                        showTopView(option, tempEnergyStatus);
                        setEnergyOff();
                    } else {
                        tempEnergyStatus = "1";
                        tempRunningMode = "0";
                        showTopView(option, tempEnergyStatus);
                        setEnergyOn();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currenttemp);
        try {
            // Reads roomType before any widget or event set-up, because the per-zone getters and
            // setters depend on it.
            getBundleData();
            initWidget();
            initEvent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.trace(Log.VERBOSE, "CurrentTemp onResume");
        try {
            // Hands this activity's handler to the inherited tempHandler field each time the
            // screen starts.
            tempHandler = handler;
            setIconIndicate(0);
            // Both timers start on every onStart and stop in onStop, so no polling runs while the
            // screen is hidden.
            startTimer();
            startTempTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.trace(Log.VERBOSE, "CurrentTemp onRestart");
    }

    @Override
    protected void onDestroy() {
        // Stops the timers again here as well as in onStop; both stop methods only clear flags, so
        // calling them twice does no harm.
        stopTempTimer();
        stopTimer();
        super.onDestroy();
    }

    private void startTimer() {
        // If the previous poller has not yet exited, it is not replaced. With allLoop set again it
        // goes on polling, because mTimeThread still refers to it.
        allLoop = true;
        if (mTimeThread == null) {
            mTimeThread = new TimeThread();
            mTimeThread.start();
        }
    }

    private void stopTimer() {
        // Setting the field to null makes a sleeping poller exit when it next checks the loop
        // condition, even if a later onStart sets allLoop again.
        allLoop = false;
        mTimeThread = null;
    }

    @Override
    protected void onPause() {
        LogUtil.trace(Log.VERBOSE, "CurrentTempActivity onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.trace(Log.VERBOSE, "CurrentTempActivity onStop");
        stopTempTimer();
        stopTimer();
        super.onStop();
    }

    /**
     * Each zone getter reads the zone-1 attribute only when roomType is "z1room"; any other value,
     * including null, reads the zone-2 attribute.
     */
    private String getHeatingStatus() {
        String name = Msg.ATR.z1heatstatus.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2heatstatus.toString();
        }
        return getAttributeValue(name);
    }

    private String getOption() {
        String name = Msg.ATR.z1option.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2option.toString();
        }
        return getAttributeValue(name);
    }

    private String getScheduleType() {
        String name = Msg.ATR.z1stype.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2stype.toString();
        }
        return getAttributeValue(name);
    }

    private String getRunningMode() {
        String name = Msg.ATR.z1runningmode.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2runningmode.toString();
        }
        return getAttributeValue(name);
    }

    private String getRoomTemp() {
        String name = Msg.ATR.z1roomtemp.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2roomtemp.toString();
        }
        return getAttributeValue(name);
    }

    private String getPoint() {
        String name = Msg.ATR.z1settemp.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2settemp.toString();
        }
        String value = getAttributeValue(name);
        LogUtil.trace(Log.VERBOSE, "--------------->> setPoint = " + value);
        // Pads the setpoint to four characters, for example "215" becomes "0215" and "50" becomes
        // "0050"; lengths of 1, 4 or more pass through unchanged.
        if (value.length() == 2) {
            value = "00" + value;
        } else if (value.length() == 3) {
            value = "0" + value;
        }
        return value;
    }

    private String getFrostActive() {
        String name = Msg.ATR.z1frost.toString();
        if (!"z1room".equals(roomType)) {
            name = Msg.ATR.z2frost.toString();
        }
        return getAttributeValue(name);
    }

    private void showRoomTypeStatus() {
        if ("z1room".equals(roomType)) {
            ivRoomType.setBackgroundResource(R.drawable.house1);
        } else {
            ivRoomType.setBackgroundResource(R.drawable.house2);
        }
    }

    private void showLayoutInfo() {
        // Energy save takes precedence: when it is on, the digits are greyed and the setpoint
        // background is hidden, even if option is "0". An option value other than "0" or "1"
        // leaves the colours unchanged.
        if ("1".equals(option) || "1".equals(energyStatus)) {
            txtTempInt.setTextColor(Color.GRAY);
            txtTempDec.setTextColor(Color.GRAY);
            txtTempDot.setTextColor(Color.GRAY);
            txtTempUnit.setTextColor(Color.GRAY);
            ivSetTemperature.setText(R.string.current_temperature);
            layoutSetBK.setVisibility(View.INVISIBLE);
        } else if ("0".equals(option)) {
            txtTempInt.setTextColor(Color.WHITE);
            txtTempDec.setTextColor(Color.WHITE);
            txtTempDot.setTextColor(Color.WHITE);
            txtTempUnit.setTextColor(Color.WHITE);
            ivSetTemperature.setText(R.string.current_temperature);
            layoutSetBK.setVisibility(View.VISIBLE);
        }
    }

    private void setButtonStatus4Holiday() {
        // Flag 1 disables all three mode buttons. Any other flag re-enables Auto and Off but
        // leaves the energy button as showTopView set it.
        int holidayFlag = HolidayConstant.getHolidayFlag();
        if (holidayFlag == 1) {
            btnAuto.setEnabled(false);
            btnEnergySave.setEnabled(false);
            btnOff.setEnabled(false);
            setButtonTextColor(false);
            btnAuto.setBackgroundResource(R.drawable.auto_normal_grey);
            btnEnergySave.setBackgroundResource(R.drawable.energy_grey);
            btnOff.setBackgroundResource(R.drawable.off_normal_grey);
        } else {
            setButtonTextColor(true);
            btnAuto.setEnabled(true);
            btnOff.setEnabled(true);
        }
    }

    private void setButtonTextColor(boolean flag) {
        if (flag) {
            btnAuto.setTextColor(getResources().getColor(R.color.it_white));
            btnOff.setTextColor(getResources().getColor(R.color.it_white));
        } else {
            btnAuto.setTextColor(getResources().getColor(R.color.it_grey));
            btnOff.setTextColor(getResources().getColor(R.color.it_grey));
        }
    }

    private void showFrostView() {
        if ("1".equals(frostActive)) {
            ivFrost.setVisibility(View.VISIBLE);
        } else {
            ivFrost.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The parameters shadow the fields of the same names, so callers can draw pending values
     * before the device confirms them. The energy button is visible only when option is "0" and
     * energy status is "1".
     */
    private void showTopView(String option, String energyStatus) {
        if ("0".equals(option)) {
            if ("1".equals(energyStatus)) {
                btnAuto.setBackgroundResource(R.drawable.auto_normal);
                btnOff.setBackgroundResource(R.drawable.off_normal);
                btnEnergySave.setBackgroundResource(R.drawable.energy_select);
                btnEnergySave.setVisibility(View.VISIBLE);
            } else {
                btnAuto.setBackgroundResource(R.drawable.auto_select);
                btnOff.setBackgroundResource(R.drawable.off_normal);
                btnEnergySave.setBackgroundResource(R.drawable.energy_normal);
                btnEnergySave.setVisibility(View.GONE);
            }
            btnEnergySave.setEnabled(true);
        } else {
            btnEnergySave.setEnabled(false);
            btnEnergySave.setVisibility(View.GONE);
            LogUtil.trace(Log.VERBOSE, "energy is disabled");
            btnAuto.setBackgroundResource(R.drawable.auto_normal);
            btnOff.setBackgroundResource(R.drawable.off_select);
            btnEnergySave.setBackgroundResource(R.drawable.energy_normal_grey);
        }
    }

    private void setHeatingStatus() {
        // The running mode picks the label and icon first. Energy save then overrides the label,
        // for example runingMode "0" with energy "1" shows the leaf icon with the H_H text. A
        // heating status of "1" adds the flame.
        if ("0".equals(runingMode)) {
            ivLeafSwitch.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
            tvHeatingStatus.setText(R.string.H_AUTO);
        } else {
            tvHeatingStatus.setText(R.string.H_H);
            ivLeafSwitch.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
        }
        if("1".equals(energyStatus)) {
            ivLeafSwitch.setVisibility(View.VISIBLE);
            tvHeatingStatus.setText(R.string.H_H);
        }else if ("1".equals(runingMode)) {
            ivLeafSwitch.setVisibility(View.VISIBLE);
        } else {
            ivLeafSwitch.setVisibility(View.GONE);
        }
        if ("1".equals(heatingStatus)) {
            ivHeatingStatusImg.setVisibility(View.VISIBLE);
            ivHeatingStatusImg.setBackgroundResource(R.drawable.flame);
        } else {
            ivHeatingStatusImg.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as setHeatingStatus, with cooling texts and a fan icon in place of the flame.
     */
    private void setCoolingStatus() {
        if ("0".equals(runingMode)) {
            ivLeafSwitch.setBackgroundResource(R.drawable.ch2_summary_icon_leaf);
            tvHeatingStatus.setText(R.string.C_AUTO);
        } else {
            tvHeatingStatus.setText(R.string.C_H);
            ivLeafSwitch.setBackgroundResource(R.drawable.ch2_summary_icon_hand);
        }
        if("1".equals(energyStatus)) {
            ivLeafSwitch.setVisibility(View.VISIBLE);
            tvHeatingStatus.setText(R.string.C_H);
        }else if ("1".equals(runingMode)) {
            ivLeafSwitch.setVisibility(View.VISIBLE);
        } else {
            ivLeafSwitch.setVisibility(View.GONE);
        }
        if ("1".equals(heatingStatus)) {
            ivHeatingStatusImg.setVisibility(View.VISIBLE);
            ivHeatingStatusImg.setBackgroundResource(R.drawable.cooling_screens_fan);
        } else {
            ivHeatingStatusImg.setVisibility(View.GONE);
        }
    }

    private void setCurrentTempStatus() {
        try {
            // Only option "0" shows the running state; any other option hides both icons and shows
            // the off text. systemMode "0" selects the heating texts, and any other value selects
            // the cooling ones.
            if ("0".equals(option)) {
                if ("0".equals(systemMode)) {
                    setHeatingStatus();
                } else {
                    setCoolingStatus();
                }
            } else {
                ivLeafSwitch.setVisibility(View.GONE);
                ivHeatingStatusImg.setVisibility(View.GONE);
                if ("0".equals(systemMode)) {
                    tvHeatingStatus.setText(R.string.H_OFF);
                } else {
                    tvHeatingStatus.setText(R.string.C_OFF);
                }
            }
            showRoomTypeStatus();
            // showTopView must run before setButtonStatus4Holiday, so that the holiday lock-out
            // overrides the button states it sets.
            showTopView(option, energyStatus);
            showFrostView();
            showLayoutInfo();
            setButtonStatus4Holiday();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initWidget() {
        layoutCurrentTemp = (LinearLayout) findViewById(R.id.layout_current_temp);
        layoutDisplayTemp = (RelativeLayout) findViewById(R.id.layout_display_temp);
        layoutSetBK = (LinearLayout) findViewById(R.id.layout_set_bk);
        ivSetTemperature = (TextView) findViewById(R.id.image_set_temperature);
        tvHeatingStatus = (TextView) findViewById(R.id.tv_heating_status);
        ivRoomType = (ImageView) findViewById(R.id.image_room_type);
        ivLeafSwitch = (ImageView) findViewById(R.id.image_leaf_hand);
        ivHeatingStatusImg = (ImageView) findViewById(R.id.image_heating_status_img);
        ivTempStatus = (ImageView) findViewById(R.id.image_temp_status);
        ivFrost = (ImageView) findViewById(R.id.image_frost);
        fontFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7-italic.ttf");
        btnAuto = (Button) findViewById(R.id.btn_auto);
        btnOff = (Button) findViewById(R.id.btn_off);
        btnEnergySave = (Button) findViewById(R.id.btn_energy_save);
        txtTempInt = (TextView) findViewById(R.id.txt_temp_int);
        txtTempDot = (TextView) findViewById(R.id.txt_temp_dot);
        txtTempUnit = (TextView) findViewById(R.id.txt_temp_unit);
        txtTempDec = (TextView) findViewById(R.id.txt_temp_dec);
        txtTempInt.setTypeface(fontFace);
        txtTempDec.setTypeface(fontFace);
        txtTempDot.setTypeface(fontFace);
        txtTempUnit.setTypeface(fontFace);
        btnNumAdd = (ImageButton) findViewById(R.id.btn_set_up);
        btnNumSub = (ImageButton) findViewById(R.id.btn_set_down);
        btnSet = (Button) findViewById(R.id.btn_set);
        // Set stays disabled until a second arrow press within the edit window enables it.
        btnSet.setEnabled(false);
        btnWeeklyDetail = (Button) findViewById(R.id.btn_weekly_detail);
        wheelPorgram = (WheelView) findViewById(R.id.wheel_program);
        wheelPorgram.setVisibleItems(3);
        wheelTime = (WheelView) findViewById(R.id.wheel_time);
        wheelTime.setVisibleItems(3);
        wheelTemperature = (WheelView) findViewById(R.id.wheel_temperature);
        wheelTemperature.setVisibleItems(3);
    }

    private void initEvent() {
        // the three wheels scroll together
        wheelPorgram.addOtherScroller(wheelTime.getScroller());
        wheelPorgram.addOtherScroller(wheelTemperature.getScroller());
        wheelTime.addOtherScroller(wheelPorgram.getScroller());
        wheelTime.addOtherScroller(wheelTemperature.getScroller());
        wheelTemperature.addOtherScroller(wheelPorgram.getScroller());
        wheelTemperature.addOtherScroller(wheelTime.getScroller());
        wheelPorgram.addClickingListener(mWheelClickedListener);
        wheelTime.addClickingListener(mWheelClickedListener);
        wheelTemperature.addClickingListener(mWheelClickedListener);
        wheelPorgram.addChangingListener(mOnWheelChangedListener);
        wheelTime.addChangingListener(mOnWheelChangedListener);
        wheelTemperature.addChangingListener(mOnWheelChangedListener);
        wheelTime.addScrollingListener(mOnWheelScrollListener);
        // Fills the program labels "1" to "6". The wheels and schedule arrays all assume six
        // programs.
        for (int i = 0; i < 6; i++) {
            indexNum[i] = String.valueOf(i + 1);
        }
        addButtonClickListener();
    }

    private void getBundleData() {
        try {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                roomType = bundle.getString("roomType");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showTemperature(String zoneTemp) {
        // Used for both the room temperature and the setpoint, so the arrow methods can edit the
        // digits shown here.
        displayTempAndUnit(txtTempInt, txtTempDec, txtTempDot, txtTempUnit, zoneTemp, tempUnit, roomType);
    }

    private void showScheduleStatus() {
        try {
            // In hand mode or with energy save on, the current program's row shows the stored
            // setpoint converted for the current unit, and the adapter gets flag 1. Otherwise the
            // schedule is shown unchanged with flag 0. An hrType of "0" uses the adapter with
            // units for the time wheel.
            if ("1".equals(runingMode) || "1".equals(energyStatus)) {
                String[] temps = new String[6];
                for (int i = 0; i < 6; i++) {
                    if (i == currentProgramIndex) {
                        temps[i] = getPointValue4F(setPoint, tempUnit);
                    } else {
                        temps[i] = temperatures_show[i];
                    }
                }
                wheelTemperature.setViewAdapter(new CommonArrayAdapter(this, temps, currentProgramIndex, 1));
            } else {
                wheelTemperature.setViewAdapter(new CommonArrayAdapter(this, temperatures_show, currentProgramIndex, 0));
            }
            wheelPorgram.setViewAdapter(new CommonArrayAdapter(this, indexNum, currentProgramIndex, 0));
            if ("0".equals(hrType)) {
                wheelTime.setViewAdapter(new UnitArrayAdapter(this, times_show, currentProgramIndex, 0));
            } else {
                wheelTime.setViewAdapter(new CommonArrayAdapter(this, times_show, currentProgramIndex, 0));
            }
            wheelPorgram.setCurrentItem(currentProgramIndex, true);
            wheelTime.setCurrentItem(currentProgramIndex, true);
            wheelTemperature.setCurrentItem(currentProgramIndex, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startTempSetActivity() {
        Bundle bundle = getTempBundle();
        // Program labels start at 1, so for example row index 2 opens program "3", while "index"
        // passes the zero-based row.
        bundle.putString("program", (mCurrentItem + 1) + "");
        bundle.putInt("index", mCurrentItem);
        bundle.putInt("current", 0);
        bundle.putBoolean("setFlag", true);
        Intent intent = new Intent(CurrentTemp.this,TempSet.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,100);
    }

    private void addButtonClickListener() {
        btnNumAdd.setOnClickListener(mOnClickListener);
        btnNumSub.setOnClickListener(mOnClickListener);

        btnNumAdd.setOnLongClickListener(mOnLongClickListener);
        btnNumSub.setOnLongClickListener(mOnLongClickListener);
        btnNumAdd.setOnTouchListener(mOnTouchListener);
        btnNumSub.setOnTouchListener(mOnTouchListener);
        btnSet.setOnClickListener(mOnClickListener);
        btnWeeklyDetail.setOnClickListener(mOnClickListener);
        btnAuto.setOnClickListener(mOnClickListener);
        btnOff.setOnClickListener(mOnClickListener);
        btnEnergySave.setOnClickListener(mOnClickListener);
    }

    private void startTempTimer() {
        // A new MyTimeThread is created on each start. An older one exits because timeThread no
        // longer refers to it.
        twiceCount = 0;
        golbalTimeFlag = true;
        timeThread = new MyTimeThread();
        timeThread.start();
    }

    private void stopTempTimer() {
        // Clearing timeFlag breaks an older thread out of its countdown loop; clearing
        // golbalTimeFlag ends its outer loop.
        twiceCount = 0;
        golbalTimeFlag = false;
        timeFlag = false;
    }

    private void sendTempStatusHandler2() {
        Message msg = new Message();
        msg.what = MSG_TIME_END;
        handler.sendMessage(msg);
    }

    private void setTempStatus1() {
        // Set is shown only from the second press on, when the value has actually been changed.
        if(twiceCount >= 2) {
            btnSet.setEnabled(true);
            btnSet.setVisibility(View.VISIBLE);
            btnSet.setBackgroundResource(R.drawable.screen3_set_glow);
        } else {
            btnSet.setVisibility(View.INVISIBLE);
        }
        ivSetTemperature.setText(getResources().getText(R.string.set_temperature));
        btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
        btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
    }

    private void setTempStatus2() {
        ivSetTemperature.setText(getResources().getText(R.string.current_temperature));
        btnNumAdd.setBackgroundResource(R.drawable.screen3_up_no_glow);
        btnNumSub.setBackgroundResource(R.drawable.screen3_down_no_glow);
        btnSet.setBackgroundResource(R.drawable.screen3_set_no_glow);
        btnSet.setEnabled(false);
        btnSet.setVisibility(View.INVISIBLE);
        // Puts the room temperature back in place of the edited setpoint, throwing away an unsent
        // edit.
        showTemperature(zoneTemp);
    }

    private void changeTempTxtAdd() {
        try {
            // Works on the digits on screen. Text that is not a number throws, the exception is
            // caught, and nothing changes.
            int tempInt = Integer.parseInt(txtTempInt.getText().toString());
            if ("0".equals(tempUnit)) {
                int dec = Integer.parseInt(txtTempDec.getText().toString());
                // Celsius goes up in 0.5 steps to 35.0, for example 34.5 becomes 35.0, and at 35.0
                // both branches are skipped. Fahrenheit goes up in whole degrees to 95.
                if (dec == 0 && tempInt < 35) {
                    txtTempDec.setText("5");
                } else if (tempInt < 35) {
                    txtTempDec.setText("0");
                    txtTempInt.setText(String.valueOf(tempInt + 1));
                }
            } else {
                if (tempInt < 95) {
                    txtTempInt.setText(String.valueOf(tempInt + 1));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void changeTempTxtSub() {
        try {
            int tempInt = Integer.parseInt(txtTempInt.getText().toString());
            if ("0".equals(tempUnit)) {
                int dec = Integer.parseInt(txtTempDec.getText().toString());
                // Celsius goes down in 0.5 steps to 5.0, for example 5.5 becomes 5.0, and 5.0
                // stays. Fahrenheit stops at 41, which equals 5 °C, just as 95 °F equals 35 °C.
                if (dec == 5) {
                    txtTempDec.setText("0");
                } else if (tempInt > 5) {
                    txtTempDec.setText("5");
                    txtTempInt.setText(String.valueOf(tempInt - 1));
                }
            } else {
                if (tempInt > 41) {
                    txtTempInt.setText(String.valueOf(tempInt - 1));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the value in the device's format using TemperatureUtils, and also sets changeValue
     * for the wheel row. For example, digits "21" and "5" give a changeValue of "21.5". Fahrenheit
     * is converted to Celsius first.
     */
    private String getRoomTempPoint() {
        String tempValue;
        String intValue;
        String decValue;
        String cValue;
        if ("0".equals(tempUnit)) {
            intValue = txtTempInt.getText().toString();
            decValue = txtTempDec.getText().toString();
            tempValue = TemperatureUtils.ctoString(intValue, decValue);
            changeValue = String.format("%d.%01d", Integer.parseInt(intValue), Integer.parseInt(decValue));
        } else {
            intValue = txtTempInt.getText().toString();
            cValue = TemperatureUtils.toCentigrade(intValue);
            tempValue = TemperatureUtils.toTemperatureString(cValue);
            changeValue = String.format("%02d", Integer.parseInt(intValue));
        }
        return tempValue;
    }

    private void showSetPointInfo() {
        try {
            String[] temps = new String[6];
            for (int i = 0; i < 6; i++) {
                if (i == currentProgramIndex) {
                    temps[i] = changeValue;
                } else {
                    temps[i] = temperatures_show[i];
                }
            }
            // If any of the six row texts is null or empty, the wheel update is skipped, but the
            // temperature display is still refreshed below.
            boolean isNull = false;
            for (int i = 0; i < temps.length; i++) {
                if (temps[i] == null || "".equals(temps[i])) {
                    isNull = true;
                    break;
                }
            }
            if (!isNull) {
                wheelTemperature.setViewAdapter(new CommonArrayAdapter(this, temps, currentProgramIndex, 1));
                wheelPorgram.setCurrentItem(currentProgramIndex, true);
                wheelTime.setCurrentItem(currentProgramIndex, true);
                wheelTemperature.setCurrentItem(currentProgramIndex, true);
            }
            showTemperature(zoneTemp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showScheduleInfo() {
        // Schedule type "2" loads today's day. Type "0" always loads day 2 and selects it. Type
        // "1" loads day 7 when today is 7 or 1, and day 2 otherwise, while selectedDay keeps
        // today's value.
        selectedDay = NtpClient.dayofWeek;
        if ("2".equals(scheduleType)) {
            getScheduleData(NtpClient.dayofWeek);
        } else if ("0".equals(scheduleType)) {
            selectedDay = 2;
            getScheduleData(2);
        } else if ("1".equals(scheduleType)) {
            if (NtpClient.dayofWeek == 7 || NtpClient.dayofWeek == 1) {
                getScheduleData(7);
            } else {
                getScheduleData(2);
            }
        }
    }

    private String getAttributeValue(String name) {
        return CommandManagement.getValueFromDevValueList(name);
    }

    private void getAllAttributeValue() {
        // roomType must already be set, because the zone getters below choose their attribute from
        // it.
        energyStatus = getAttributeValue(Msg.ATR.esstatus.toString());
        systemType = getAttributeValue(Msg.ATR.systype.toString());
        systemMode = getAttributeValue(Msg.ATR.systemmode.toString());
        hrType = getAttributeValue(Msg.ATR.hourformat.toString());
        tempUnit = getAttributeValue(Msg.ATR.tempunit.toString());
        heatingStatus = getHeatingStatus();
        option = getOption();
        zoneTemp = getRoomTemp();
        runingMode = getRunningMode();
        setPoint = getPoint();
        scheduleType = getScheduleType();
        frostActive = getFrostActive();
    }

    private void showHolidayStatus() {
        String holidayOption = getAttributeValue(Msg.ATR.holidayoption.toString());
        // Holiday flag 1 and flag 2 each show a suitcase icon; any other flag, or a holiday option
        // other than "1", hides it.
        if ("1".equals(holidayOption)) {
            int holidayFlag = HolidayConstant.getHolidayFlag();
            if (holidayFlag == 1) {
                ivTempStatus.setVisibility(View.VISIBLE);
                ivTempStatus.setBackgroundResource(R.drawable.screen9_suitcase_yellow);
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

    private void getAllAttribute415() {
        // A one-shot thread. If the screen stops within the 15 seconds, allLoop is false by then
        // and the fetch is skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15 * 1000);
                    if (allLoop) {
                        GetDataTask task = new GetDataTask();
                        task.execute("all", Msg.CMD.getDeviceValueList.toString());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setTempSet() {
        tempPoint = getRoomTempPoint();
        // Saving a setpoint always writes running mode "1" with it, in the same request.
        tempRunningMode = "1";
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        hTable.putAll(setRunningMode2(tempRunningMode));
        hTable.putAll(setPointAttribute2(tempPoint));
        setMultiAttribute(
                SET_POINT_RUNNINGMODE,
                hTable);
    }

    private void setOptionAuto() {
        // The three attributes are sent together under one name, so a single success response
        // covers them all.
        Hashtable<String, Object> hTable = setOption2(tempOption);
        hTable.putAll(setEnergyStatus2(tempEnergyStatus));
        hTable.putAll(setRunningMode2(tempRunningMode));
        setMultiAttribute(
                SET_ES_OPTION,
                hTable
        );
    }

    private void setOptionOff() {
        setMultiAttribute(SET_OPTION, setOption2(tempOption));
    }

    private void setEnergyOff() {
        setMultiAttribute(SET_ES, setEnergyStatus2(tempEnergyStatus));
    }

    private void setEnergyOn() {
        Hashtable<String, Object> hTable = setEnergyStatus2(tempEnergyStatus);
        hTable.putAll(setRunningMode2(tempRunningMode));
        setMultiAttribute(SET_ES_RUNNINGMODE, hTable);
    }

    private Hashtable<String, Object> setPointAttribute2(String value) {
        String msgName = Msg.ATR.z1settemp.toString();
        // Each setter writes the zone-2 attribute only for "z2room"; any other roomType, including
        // null, writes zone 1. Each returns a one-entry table that callers merge with putAll, and
        // the keys never collide.
        if ("z2room".equals(roomType)) {
            msgName = Msg.ATR.z2settemp.toString();
        }
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        hTable.put(msgName, value);
        return hTable;
    }

    private Hashtable<String, Object> setOption2(String value) {
        String msgName = Msg.ATR.z1option.toString();
        if ("z2room".equals(roomType)) {
            msgName = Msg.ATR.z2option.toString();
        }
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        hTable.put(msgName, value);
        return hTable;
    }

    private Hashtable<String, Object> setEnergyStatus2(String value) {
        // Energy status is not tied to a zone, so no roomType check is needed.
        String msgName = Msg.ATR.esstatus.toString();
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        hTable.put(msgName, value);
        return hTable;
    }

    private Hashtable<String, Object> setRunningMode2(String value) {
        String msgName = Msg.ATR.z1runningmode.toString();
        if ("z2room".equals(roomType)) {
            msgName = Msg.ATR.z2runningmode.toString();
        }
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        hTable.put(msgName, value);
        return hTable;
    }

    private void setMultiAttribute(String msgName, Hashtable<String, Object> hTable) {
        // The task expects the request name first and the attribute table second.
        SetMultiDataTask setData = new SetMultiDataTask();
        setData.execute(msgName, hTable);
    }

    /**
     * Long Click
     */
    private boolean isAdd = false;
    private boolean isSub = false;
    private Thread mLongAddThread;
    private Thread mLongSubThread;
    /**
     * Posts an up step every 250 ms while isAdd stays true. The stop paths clear isAdd before they
     * interrupt, so an interrupt during sleep lets the loop end at its next check.
     */
    Runnable mLongAddRunnable = new Runnable() {
        @Override
        public void run() {
            while (isAdd) {
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(250);
                        if (isAdd) {
                            mLongHandler.sendEmptyMessage(MSG_SET_ADD);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
    };
    Handler mLongHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Applies the same first-press rule as onClick, so holding an arrow in a fresh edit
            // window first shows the setpoint and only then starts stepping.
            if (msg.what == MSG_SET_ADD) {
                twiceCount++;
                if (twiceCount == 1) {
                    showTemperature(setPoint);
                    btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
                    btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
                } else {
                    changeTempTxtAdd();
                }
                setTempStatus1();
                timeFlag = true;
                timeCount = 0;
            } else if (msg.what == MSG_SET_SUB) {
                twiceCount++;
                if (twiceCount == 1) {
                    showTemperature(setPoint);
                    btnNumAdd.setBackgroundResource(R.drawable.screen3_up_glow);
                    btnNumSub.setBackgroundResource(R.drawable.screen3_down_glow);
                } else {
                    changeTempTxtSub();
                }
                setTempStatus1();
                timeFlag = true;
                timeCount = 0;
            } else if (msg.what == MSG_STOP) {
                stopAddSub();
            }
        }
    };

    private void stopAddSub() {
        // Also reached from the minute poller's MSG_STOP, which clears any held repeat and
        // re-enables both arrows.
        btnNumAdd.setEnabled(true);
        btnNumSub.setEnabled(true);
        isAdd = false;
        isSub = false;
        if (mLongAddThread != null) {
            mLongAddThread.interrupt();
            mLongAddThread = null;
        }
        if (mLongSubThread != null) {
            mLongSubThread.interrupt();
            mLongSubThread = null;
        }
    }

    Runnable mLongSubRunnable = new Runnable() {
        @Override
        public void run() {
            while (isSub) {
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(250);
                        if (isSub) {
                            mLongHandler.sendEmptyMessage(MSG_SET_SUB);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
    };
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == btnNumAdd.getId()) {
                LogUtil.trace(Log.VERBOSE, "Add Long click");
                // Disabling the opposite arrow stops both directions repeating at once. The null
                // check keeps it to one thread per direction. Returning true means the release
                // does not also fire onClick.
                btnNumSub.setEnabled(false);
                isAdd = true;
                if (mLongAddThread == null) {
                    mLongAddThread = new Thread(mLongAddRunnable);
                    mLongAddThread.start();
                }
            } else if (v.getId() == btnNumSub.getId()) {
                btnNumAdd.setEnabled(false);
                LogUtil.trace(Log.VERBOSE, "Sub Long click");
                isSub = true;
                if (mLongSubThread == null) {
                    mLongSubThread = new Thread(mLongSubRunnable);
                    mLongSubThread.start();
                }
            }
            return true;
        }
    };
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Releasing the arrow ends its repeat and re-enables the other arrow. Returning false
            // lets the button still handle click and long click.
            if (action == MotionEvent.ACTION_UP) {
                if (v.getId() == btnNumAdd.getId()) {
                    LogUtil.trace(Log.VERBOSE, "Add Touch UP");
                    btnNumSub.setEnabled(true);
                    isAdd = false;
                    if (mLongAddThread != null) {
                        mLongAddThread.interrupt();
                        mLongAddThread = null;
                    }
                } else if (v.getId() == btnNumSub.getId()) {
                    LogUtil.trace(Log.VERBOSE, "Sub Touch UP");
                    btnNumAdd.setEnabled(true);
                    isSub = false;
                    if (mLongSubThread != null) {
                        mLongSubThread.interrupt();
                        mLongSubThread = null;
                    }
                }
            }
            return false;
        }
    };

    class SetMultiDataTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            // No result is returned; the outcome reaches the screen only through gListener.
            String cmd = params[0].toString();
            Hashtable<String, Object> hTable = (Hashtable<String, Object>) params[1];
            ArrayentMsgManager.setMultiDeviceAttributes2(cmd, hTable, gListener);
            return null;
        }
    }

    private class GetDataTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Only the second argument is read; the leading "all" has no effect.
            String cmd = params[1];
            if (Msg.CMD.getDeviceValueList.toString().equals(cmd)) {
                ArrayentMsgManager.getDeviceValueList(gListener, Msg.devId);
            }
            return null;
        }
    }

    /**
     * Counts down the 10 s edit window after each arrow press. It runs until stopTempTimer clears
     * golbalTimeFlag or a later startTempTimer replaces it.
     */
    class MyTimeThread extends Thread {
        @Override
        public void run() {
            try {
                // The identity check makes an old thread exit once startTempTimer has stored a
                // newer one.
                while (golbalTimeFlag && timeThread == this) {
                    if (timeFlag) {
                        while (true) {
                            Thread.sleep(200);
                            timeCount++;
                            // Counts in 200 ms ticks. After 50 ticks without a new press, which is
                            // 10,000 ms, the window closes; any arrow press resets timeCount to 0.
                            if (timeCount * 200 >= 10 * 1000) {
                                twiceCount = 0;
                                timeFlag = false;
                                break;
                            }
                            if (!timeFlag) {
                                twiceCount = 0;
                                break;
                            }
                        }
                        // Posted on both exits, a timeout or a cleared timeFlag, so the display
                        // always returns to the room temperature.
                        sendTempStatusHandler2();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the device values once a minute while allLoop is set and it is the current thread.
     */
    private class TimeThread extends Thread
    {
        @Override
        public void run()
        {
            while(allLoop && mTimeThread == this)
            {
                try
                {
                    // Each cycle begins by cancelling any held arrow repeat.
                    mLongHandler.sendEmptyMessage(MSG_STOP);
                    GetDataTask task = new GetDataTask();
                    task.execute("all", Msg.CMD.getDeviceValueList.toString());
                    int time = 0;
                    // Sleeping one second at a time means clearing allLoop ends the wait within
                    // about a second rather than a full minute.
                    do
                    {
                        Thread.sleep(1000);
                        time++;
                    }
                    while(allLoop && time * 1000 < 60*1000);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
