/*
 * Lets the user pick a holiday start and end time on two sets of year, month, day, hour and minute
 * wheels and either sends them to the device or turns the holiday off. While the activity is
 * started, a background thread asks for the device value list about once a minute. The response
 * listener stores that table and posts MSG_GET_VALUE_LIST to the handler. The handler then
 * rebuilds the wheels and shows either the current NTP time with editable wheels (holiday off) or
 * the stored start and end with the wheels disabled (holiday on). Set and Cancel run
 * SetMultiDataTask, and a successful SET_HOLIDAY reply posts MSG_SET_FINISH, which closes the
 * activity. Wheel positions are indexes: year is offset by BEGIN_YEAR, month and day are
 * zero-based, and the minute wheel steps by ten.
 */
package com.calvirio.it500.activity.holiday;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.adapter.DateArrayAdapter;
import com.calvirio.it500.constant.UnitConstant;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * 设置节日相关的窗体类
 */
public class HolidayActivity extends BaseActivity {

    /**
     * 日志标签
     */
    private static final String TAG = "HolidayActivity";

    /**
     * 初始年份
     */
    private static final int BEGIN_YEAR = 2012;

    /**
     * 长度
     */
    private static final int YEAR_LENGTH = 89;

    /**
     * 设置结束
     */
    private static final int MSG_SET_FINISH = 1003;

    /**
     * 设置节日时间
     */
    private static final String CMD_SET_HOLIDAY = "SET_HOLIDAY";

    /**
     * Start-time wheels; each holds an index, not a value, which getFromValue turns back into
     * year, month, day, hour and minute.
     */
    private WheelView wvFromYear;
    private WheelView wvFromMonth;
    private WheelView wvFromDay;
    private WheelView wvFromHour;
    private WheelView wvFromMin;

    /**
     * End-time wheels, read the same way by getToValue.
     */
    private WheelView wvToYear;
    private WheelView wvToMonth;
    private WheelView wvToDay;
    private WheelView wvToHour;
    private WheelView wvToMin;

    /**
     * Adapters for the start wheels; the day adapter is replaced whenever the year or month
     * changes, so this field must be reread rather than kept in a local.
     */
    private DateArrayAdapter mFromYearAdapter;
    private DateArrayAdapter mFromMonthAdapter;
    private DateArrayAdapter mFromDayAdapter;
    private DateArrayAdapter mFromHourAdapter;
    private DateArrayAdapter mFromMinAdapter;

    /**
     * Adapters for the end wheels, kept in step with their wheel's index by updateWheelAdapter.
     */
    private DateArrayAdapter mToYearAdapter;
    private DateArrayAdapter mToMonthAdapter;
    private DateArrayAdapter mToDayAdapter;
    private DateArrayAdapter mToHourAdapter;
    private DateArrayAdapter mToMinAdapter;

    private Button btnSet;
    private Button btnCancel;

    /**
     * Start and end times used only to position the wheels, filled either from NTP time or from
     * the device's stored holiday values.
     */
    private Calendar mFromTime;
    private Calendar mToTime;

    /**
     * Hour format read from the device value list and passed to UnitConstant to build the hour
     * wheel labels.
     */
    private String mHourFormat;

    /**
     * Current polling thread; TimeThread keeps looping only while it is the thread stored here, so
     * nulling or replacing this reference stops an older thread.
     */
    private volatile TimeThread mTimeThread;

    /**
     * Polling flag shared with TimeThread; volatile so the thread sees the change from stopTimer
     * within its one-second sleep.
     */
    private volatile boolean allLoop;
    /**
     * True while a wheel is being dragged; device refreshes are skipped then so they don't
     * overwrite the user's choice.
     */
    private boolean isScrolling;

    /**
     * Dashed forms of the chosen start and end, filled by getFromValue and getToValue and read by
     * the Set button checks.
     */
    private String mFromDate;
    private String mToDate;

    /**
     * Parses both strings as yyyy-MM-dd HH:mm and returns 1 if the second is later, -1 if it is
     * earlier, and 0 if they are equal or either fails to parse. For example, from 2013-12-24
     * 18:30 and to 2013-12-25 08:00 gives 1.
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareDate(String sFromDate, String sToDate) {
        int iRet = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date fromDate = format.parse(sFromDate);
            Date toDate = format.parse(sToDate);
            if (toDate.getTime() > fromDate.getTime()) {
                iRet = 1;
            } else if (toDate.getTime() < fromDate.getTime()) {
                iRet = -1;
            }
        } catch (Exception e) {
            LogUtil.trace(Log.ERROR, TAG, e.getMessage());
        }
        return iRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday);

        // Both calendars start at the phone's current time; device data or NTP time replaces them
        // once the first value list arrives.
        mFromTime = Calendar.getInstance();
        mToTime = Calendar.getInstance();

        // Widgets must be bound before initEvent registers listeners on them.
        initWidget();
        initEvent();
    }

    private void initWidget() {
        wvFromYear = (WheelView) findViewById(R.id.wheel_from_year);
        wvFromMonth = (WheelView) findViewById(R.id.wheel_from_month);
        wvFromDay = (WheelView) findViewById(R.id.wheel_from_day);
        wvFromHour = (WheelView) findViewById(R.id.wheel_from_hour);
        wvFromMin = (WheelView) findViewById(R.id.wheel_from_min);

        wvToYear = (WheelView) findViewById(R.id.wheel_to_year);
        wvToMonth = (WheelView) findViewById(R.id.wheel_to_month);
        wvToDay = (WheelView) findViewById(R.id.wheel_to_day);
        wvToHour = (WheelView) findViewById(R.id.wheel_to_hour);
        wvToMin = (WheelView) findViewById(R.id.wheel_to_min);

        btnSet = (Button) findViewById(R.id.btn_set);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        // Adapters are attached only after every wheel is found, since initDayWheels reads the
        // year and month wheels of both sides.
        initWheels();
    }

    private void initWheels() {

        // Year and month wheels are set up before days because the day count depends on their
        // selected positions.
        initYearWheels();
        initMonthWheels();
        initDayWheels();
        initHourWheels();
        initMinWheels();

        // Each wheel shows three rows at a time.
        wvFromYear.setVisibleItems(3);
        wvFromMonth.setVisibleItems(3);
        wvFromDay.setVisibleItems(3);
        wvFromHour.setVisibleItems(3);
        wvFromMin.setVisibleItems(3);

        wvToYear.setVisibleItems(3);
        wvToMonth.setVisibleItems(3);
        wvToDay.setVisibleItems(3);
        wvToHour.setVisibleItems(3);
        wvToMin.setVisibleItems(3);
    }

    private void initYearWheels() {
        // Builds 89 labels from 2012 to 2100; index i stands for year 2012 + i, so index 5 is
        // 2017.
        String[] years = new String[YEAR_LENGTH];
        for (int i = 0; i < YEAR_LENGTH; i++) {
            years[i] = String.format("%d", (BEGIN_YEAR + i));
        }
        mFromYearAdapter = new DateArrayAdapter(this, years, 0);
        mToYearAdapter = new DateArrayAdapter(this, years, 0);
        wvFromYear.setViewAdapter(mFromYearAdapter);
        wvToYear.setViewAdapter(mToYearAdapter);
    }

    private void initMonthWheels() {
        // Labels 01 to 12; index 0 is January, matching the zero-based Calendar.MONTH.
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = String.format("%02d", i + 1);
        }
        mFromMonthAdapter = new DateArrayAdapter(this, months, 0);
        mToMonthAdapter = new DateArrayAdapter(this, months, 0);
        wvFromMonth.setViewAdapter(mFromMonthAdapter);
        wvToMonth.setViewAdapter(mToMonthAdapter);
    }

    private void initDayWheels() {

        // The day count comes from getActualMaximum on a calendar set to the year and month
        // wheels' current positions.
        int year_num = wvFromYear.getCurrentItem() + BEGIN_YEAR;
        int month = wvFromMonth.getCurrentItem();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year_num);
        calendar.set(Calendar.MONTH, month);
        int maxDate = calendar.getActualMaximum(Calendar.DATE);

        // Labels 01 to maxDate; index i stands for day i + 1.
        String[] days = new String[maxDate];
        for (int i = 0; i < maxDate; i++) {
            days[i] = String.format("%02d", (i + 1));
        }
        mFromDayAdapter = new DateArrayAdapter(this, days, 0);
        wvFromDay.setViewAdapter(mFromDayAdapter);

        // The end wheels get their own adapter, sized the same way from their own year and month.
        year_num = wvToYear.getCurrentItem() + BEGIN_YEAR;
        month = wvToMonth.getCurrentItem();

        calendar.set(Calendar.YEAR, year_num);
        calendar.set(Calendar.MONTH, month);
        maxDate = calendar.getActualMaximum(Calendar.DATE);

        days = new String[maxDate];
        for (int i = 0; i < maxDate; i++) {
            days[i] = String.format("%02d", (i + 1));
        }
        mToDayAdapter = new DateArrayAdapter(this, days, 0);
        wvToDay.setViewAdapter(mToDayAdapter);

    }

    private void initHourWheels() {
        try {
            // Any exception here is logged and leaves the hour adapters as they were.
            mHourFormat = CommandManagement.getValueFromDevValueList(Msg.ATR.hourformat.toString());
            // The hour wheel index is used directly as the hour of day in getFromValue and
            // getToValue, whatever the labels show.
            String[] hours = UnitConstant.getDayHours4Unit(mHourFormat);
            mFromHourAdapter = new DateArrayAdapter(this, hours, 0);
            mToHourAdapter = new DateArrayAdapter(this, hours, 0);
            wvFromHour.setViewAdapter(mFromHourAdapter);
            wvToHour.setViewAdapter(mToHourAdapter);
        } catch (Exception e) {
            LogUtil.trace(Log.ERROR, TAG, e.getMessage());
        }
    }

    private void initMinWheels() {
        // Six labels from 00 to 50; index i stands for minute i * 10, so index 3 is 30.
        String[] mins = new String[6];
        for (int i = 0; i < 6; i++) {
            mins[i] = String.format("%02d", (i * 10));
        }
        mFromMinAdapter = new DateArrayAdapter(this, mins, 0);
        mToMinAdapter = new DateArrayAdapter(this, mins, 0);
        wvFromMin.setViewAdapter(mFromMinAdapter);
        wvToMin.setViewAdapter(mToMinAdapter);

    }

    private void initEvent() {
        // Each side has its own change listener, so a year or month change only resizes that
        // side's day wheel.
        wvFromYear.addChangingListener(mFromWheelOnChangedListener);
        wvFromMonth.addChangingListener(mFromWheelOnChangedListener);
        wvFromDay.addChangingListener(mFromWheelOnChangedListener);
        wvFromHour.addChangingListener(mFromWheelOnChangedListener);
        wvFromMin.addChangingListener(mFromWheelOnChangedListener);

        wvToYear.addChangingListener(mToWheelOnChangedListener);
        wvToMonth.addChangingListener(mToWheelOnChangedListener);
        wvToDay.addChangingListener(mToWheelOnChangedListener);
        wvToHour.addChangingListener(mToWheelOnChangedListener);
        wvToMin.addChangingListener(mToWheelOnChangedListener);

        // One scroll listener serves all ten wheels to track dragging and to show the Set button.
        wvFromYear.addScrollingListener(mOnWheelScrollListener);
        wvFromMonth.addScrollingListener(mOnWheelScrollListener);
        wvFromDay.addScrollingListener(mOnWheelScrollListener);
        wvFromHour.addScrollingListener(mOnWheelScrollListener);
        wvFromMin.addScrollingListener(mOnWheelScrollListener);

        wvToYear.addScrollingListener(mOnWheelScrollListener);
        wvToMonth.addScrollingListener(mOnWheelScrollListener);
        wvToDay.addScrollingListener(mOnWheelScrollListener);
        wvToHour.addScrollingListener(mOnWheelScrollListener);
        wvToMin.addScrollingListener(mOnWheelScrollListener);

        btnSet.setOnClickListener(mOnClickListener);
        btnCancel.setOnClickListener(mOnClickListener);
    }

    /**
     * On a start-side change, the start day wheel is rebuilt first when the year or month moved,
     * then the changed wheel's index is copied into its adapter.
     */
    private OnWheelChangedListener mFromWheelOnChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (wheel.getId() == wvFromYear.getId() || wheel.getId() == wvFromMonth.getId()) {
                updateDayWheels(wvFromYear, wvFromMonth, wvFromDay);
            }
            updateWheelAdapter(wheel);
        }
    };

    /**
     * Same as the start listener, but for the end wheels.
     */
    private OnWheelChangedListener mToWheelOnChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (wheel.getId() == wvToYear.getId() || wheel.getId() == wvToMonth.getId()) {
                updateDayWheels(wvToYear, wvToMonth, wvToDay);
            }
            updateWheelAdapter(wheel);
        }
    };

    /**
     * Replaces one side's day adapter with one sized to the chosen month and clamps the day index
     * into range, e.g. index 30 (the 31st) in a 30-day month becomes 29. The year wheel's id
     * decides which adapter field gets the new adapter, so callers must pass a matching year,
     * month and day wheel.
     */
    private void updateDayWheels(WheelView yearWheel, WheelView monthWheel, WheelView dayWheel) {

        int year_num = yearWheel.getCurrentItem() + BEGIN_YEAR;
        int month = monthWheel.getCurrentItem();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year_num);
        calendar.set(Calendar.MONTH, month);
        int maxDate = calendar.getActualMaximum(Calendar.DATE);

        String[] days = new String[maxDate];
        for (int i = 0; i < maxDate; i++) {
            days[i] = String.format("%02d", (i + 1));
        }
        int day = dayWheel.getCurrentItem();
        // Lowers the index one step at a time until it is at most maxDate - 1.
        while (day > (maxDate - 1)) {
            day--;
        }
        if (yearWheel.getId() == wvFromYear.getId()) {
            mFromDayAdapter = new DateArrayAdapter(this, days);
            // The index is set on both the wheel and the new adapter before attaching, so both
            // agree once it is attached.
            dayWheel.setCurrentItem(day);
            mFromDayAdapter.setCurrentItem(day);
            dayWheel.setViewAdapter(mFromDayAdapter);
        } else {
            mToDayAdapter = new DateArrayAdapter(this, days);
            dayWheel.setCurrentItem(day);
            mToDayAdapter.setCurrentItem(day);
            dayWheel.setViewAdapter(mToDayAdapter);
        }
    }

    /**
     * Finds which of the ten wheels changed by comparing view ids, copies its index into the
     * matching adapter and re-attaches that adapter; an unknown id does nothing.
     */
    private void updateWheelAdapter(WheelView wheel) {
        int id = wheel.getId();
        int index = wheel.getCurrentItem();
        if (id == wvFromYear.getId()) {
            mFromYearAdapter.setCurrentItem(index);
            wvFromYear.setViewAdapter(mFromYearAdapter);
        } else if (id == wvFromMonth.getId()) {
            mFromMonthAdapter.setCurrentItem(index);
            wvFromMonth.setViewAdapter(mFromMonthAdapter);
        } else if (id == wvFromDay.getId()) {
            mFromDayAdapter.setCurrentItem(index);
            wvFromDay.setViewAdapter(mFromDayAdapter);
        } else if (id == wvFromHour.getId()) {
            mFromHourAdapter.setCurrentItem(index);
            wvFromHour.setViewAdapter(mFromHourAdapter);
        } else if (id == wvFromMin.getId()) {
            mFromMinAdapter.setCurrentItem(index);
            wvFromMin.setViewAdapter(mFromMinAdapter);
        } else if (id == wvToYear.getId()) {
            mToYearAdapter.setCurrentItem(index);
            wvToYear.setViewAdapter(mToYearAdapter);
        } else if (id == wvToMonth.getId()) {
            mToMonthAdapter.setCurrentItem(index);
            wvToMonth.setViewAdapter(mToMonthAdapter);
        } else if (id == wvToDay.getId()) {
            mToDayAdapter.setCurrentItem(index);
            wvToDay.setViewAdapter(mToDayAdapter);
        } else if (id == wvToHour.getId()) {
            mToHourAdapter.setCurrentItem(index);
            wvToHour.setViewAdapter(mToHourAdapter);
        } else if (id == wvToMin.getId()) {
            mToMinAdapter.setCurrentItem(index);
            wvToMin.setViewAdapter(mToMinAdapter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setIconIndicate(1);
        // Clears drag state left from before the stop so the next refresh is not skipped.
        isScrolling = false;
        // Polling runs only between onStart and onStop.
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling so no more device requests are started while the activity is hidden.
        stopTimer();
    }

    private void startTimer() {
        // The flag must be true before the thread starts so its first loop check passes.
        allLoop = true;
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    private void stopTimer() {
        allLoop = false;
        // Nulling the reference also makes the running thread's identity check fail, ending its
        // loop.
        mTimeThread = null;
    }

    private void setCalendarToCurrentTime() {
        // Reads the shared NTP calendar, but takes the hour from NtpClient.hour rather than from
        // the calendar.
        int year = NtpClient.calendar.get(Calendar.YEAR);
        int month = NtpClient.calendar.get(Calendar.MONTH);
        int day = NtpClient.calendar.get(Calendar.DAY_OF_MONTH);
        int hour = NtpClient.hour;
        int min = NtpClient.calendar.get(Calendar.MINUTE);

        // Start and end both become the same current minute.
        mFromTime.set(year, month, day, hour, min);
        mToTime.set(year, month, day, hour, min);

    }

    /**
     * Shows editable wheels at the calendar times with neither button visible; Set appears once
     * the user scrolls a wheel.
     */
    private void updateViewsForHolidayOff() {

        updateFromWheels();
        updateToWheels();

        setFromViewEnable(true);
        setToViewEnable(true);

        // Set is GONE while Cancel is only INVISIBLE, so Cancel still keeps its space in the
        // layout.
        btnSet.setVisibility(Button.GONE);
        btnCancel.setVisibility(Button.INVISIBLE);
    }

    private void updateFromWheels() {
        // Turns the calendar into wheel indexes, e.g. 2013-12-24 18:37 gives year 1, month 11, day
        // 23, hour 18 and minute 3, shown as 30.
        int year = mFromTime.get(Calendar.YEAR) - BEGIN_YEAR;
        int month = mFromTime.get(Calendar.MONTH);
        int day = (mFromTime.get(Calendar.DAY_OF_MONTH) - 1);
        int hour = mFromTime.get(Calendar.HOUR_OF_DAY);
        int min = mFromTime.get(Calendar.MINUTE) / 10;

        LogUtil.trace(Log.INFO, "update holiday start to " + year + "." + month + "." + day + " " + hour + ":" + min);

        // Wheels move with animation first, then each adapter gets the same index and is
        // re-attached.
        wvFromDay.setCurrentItem(day, true);
        wvFromMonth.setCurrentItem(month, true);
        wvFromYear.setCurrentItem(year, true);
        wvFromHour.setCurrentItem(hour, true);
        wvFromMin.setCurrentItem(min, true);

        mFromDayAdapter.setCurrentItem(day);
        mFromMonthAdapter.setCurrentItem(month);
        mFromYearAdapter.setCurrentItem(year);
        mFromHourAdapter.setCurrentItem(hour);
        mFromMinAdapter.setCurrentItem(min);

        wvFromDay.setViewAdapter(mFromDayAdapter);
        wvFromMonth.setViewAdapter(mFromMonthAdapter);
        wvFromYear.setViewAdapter(mFromYearAdapter);
        wvFromHour.setViewAdapter(mFromHourAdapter);
        wvFromMin.setViewAdapter(mFromMinAdapter);
    }

    private void updateToWheels() {
        // Same index conversion as updateFromWheels, applied to the end time.
        int year = mToTime.get(Calendar.YEAR) - BEGIN_YEAR;
        int month = mToTime.get(Calendar.MONTH);
        int day = (mToTime.get(Calendar.DAY_OF_MONTH) - 1);
        int hour = mToTime.get(Calendar.HOUR_OF_DAY);
        int min = mToTime.get(Calendar.MINUTE) / 10;

        LogUtil.trace(Log.INFO, "update holiday end to " + year + "." + month + "." + day + " " + hour + ":" + min);

        wvToDay.setCurrentItem(day, true);
        wvToMonth.setCurrentItem(month, true);
        wvToYear.setCurrentItem(year, true);
        wvToHour.setCurrentItem(hour, true);
        wvToMin.setCurrentItem(min, true);

        mToYearAdapter.setCurrentItem(year);
        mToMonthAdapter.setCurrentItem(month);
        mToDayAdapter.setCurrentItem(day);
        mToHourAdapter.setCurrentItem(hour);
        mToMinAdapter.setCurrentItem(min);

        wvToYear.setViewAdapter(mToYearAdapter);
        wvToMonth.setViewAdapter(mToMonthAdapter);
        wvToDay.setViewAdapter(mToDayAdapter);
        wvToHour.setViewAdapter(mToHourAdapter);
        wvToMin.setViewAdapter(mToMinAdapter);
    }

    private void setFromViewEnable(boolean isEnable) {
        // Disabled wheels show a holiday that is already stored on the device.
        wvFromYear.setEnabled(isEnable);
        wvFromMonth.setEnabled(isEnable);
        wvFromDay.setEnabled(isEnable);
        wvFromHour.setEnabled(isEnable);
        wvFromMin.setEnabled(isEnable);
    }

    private void setToViewEnable(boolean isEnable) {
        wvToYear.setEnabled(isEnable);
        wvToMonth.setEnabled(isEnable);
        wvToDay.setEnabled(isEnable);
        wvToHour.setEnabled(isEnable);
        wvToMin.setEnabled(isEnable);
    }

    /**
     * Reads a device time laid out as yyyyMMddHHmm and shows it on the side named by msgName; an
     * empty or null string falls back to the current time with editable wheels. The string needs
     * at least 12 characters with digits in each field, else substring or parseInt throws.
     */
    private void updateViewsForHolidayOn(String msg, String msgName) {
        if (msg != null && !msg.isEmpty()) {
            // For example, 201312241830 gives 2013, 12, 24, 18 and 30.
            int year = Integer.parseInt(msg.substring(0, 4));
            int month = Integer.parseInt(msg.substring(4, 6));
            int day = Integer.parseInt(msg.substring(6, 8));
            int hour = Integer.parseInt(msg.substring(8, 10));
            int min = Integer.parseInt(msg.substring(10, 12));

            if (msgName.equals(Msg.ATR.holidaystart.toString())) {
                LogUtil.trace(Log.INFO, "holiday start = " + year + "." + month + "." + day + " " + hour + ":" + min);
                // Device months are 1-based and Calendar months 0-based, hence month - 1.
                mFromTime.set(year, month - 1, day, hour, min);
                updateFromWheels();
                setFromViewEnable(false);
            } else if (msgName.equals(Msg.ATR.holidayend.toString())) {
                LogUtil.trace(Log.INFO, "holiday end = " + year + "." + month + "." + day + " " + hour + ":" + min);
                mToTime.set(year, month - 1, day, hour, min);
                updateToWheels();
                setToViewEnable(false);
                // Only the end branch shows Cancel; the handler processes the end after the start.
                btnSet.setVisibility(Button.GONE);
                btnCancel.setVisibility(Button.VISIBLE);
            }
        } else {
            setCalendarToCurrentTime();
            updateViewsForHolidayOff();
        }
    }

    /**
     * Any drag switches the buttons to Set and marks scrolling; when a drag ends with a year wheel
     * on its last entry, 2100, that wheel is moved back to 2099.
     */
    private OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
            btnSet.setVisibility(Button.VISIBLE);
            btnCancel.setVisibility(Button.GONE);
            isScrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            isScrolling = false;
            if (wheel.getId() == wvFromYear.getId()) {
                // Index YEAR_LENGTH - 1 is 88, the year 2100.
                if (wheel.getCurrentItem() == (YEAR_LENGTH - 1)) {
                    wvFromYear.setCurrentItem(YEAR_LENGTH - 2);
                    wvFromYear.setViewAdapter(mFromYearAdapter);
                }
            } else if (wheel.getId() == wvToYear.getId()) {
                if (wheel.getCurrentItem() == (YEAR_LENGTH - 1)) {
                    wvToYear.setCurrentItem(YEAR_LENGTH - 2);
                    wvToYear.setViewAdapter(mToYearAdapter);
                }

            }
        }

    };

    /**
     * 点击事件
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @SuppressLint("DefaultLocale")
        @Override
        public void onClick(View v) {
            // Cancel sends only holidayoption 0.
            if (v == btnCancel) {
                Hashtable<String, Object> hTable = new Hashtable<String, Object>();
                hTable.put(Msg.ATR.holidayoption.toString(), "0");
                SetMultiDataTask setDataTask = new SetMultiDataTask();
                setDataTask.execute(CMD_SET_HOLIDAY, hTable);
            } else if (v == btnSet) {

                // These calls must come before the checks below because they fill mFromDate and
                // mToDate.
                String sFrom = getFromValue();
                String sTo   = getToValue();

                Calendar calendar = NtpClient.calendar;
                // Current time in the same dashed form, so compareDate can parse it.
                String sCurrentDate = String.format("%d-%02d-%02d %02d:%02d",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        NtpClient.hour,
                        NtpClient.minute);

                // An end earlier than now is refused, since compareDate returns -1 when its second
                // argument is earlier.
                if (compareDate(sCurrentDate, mToDate) < 0) {
                    showWarningDialog(currentActivity, R.string.holiday_error_msg);
                } else if (compareDate(mFromDate, mToDate) > 0) {
                	Hashtable<String, Object> hTable = new Hashtable<String, Object>();
                	// Device values use the compact yyyyMMddHHmm form, and holidayoption 1 turns
                	// the holiday on.
                	hTable.put(Msg.ATR.holidaystart.toString(), sFrom);
                	hTable.put(Msg.ATR.holidayend.toString(), sTo);
                	hTable.put(Msg.ATR.holidayoption.toString(), "1");

                	SetMultiDataTask setDataTask = new SetMultiDataTask();
                	setDataTask.execute(CMD_SET_HOLIDAY, hTable);
                } else {
                    showWarningDialog(HolidayActivity.this, R.string.holiday_error_msg);
                }
            }

        }
    };

    /**
     * Bound to the thread that creates the activity, so listener callbacks post here and view work
     * happens on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GET_VALUE_LIST) {
                // 获取当前值
                if (!isScrolling) {
                    // Adapters are rebuilt on each refresh, which also picks up a changed hour
                    // format.
                    initWheels();
                    // Any value other than 0 is treated as holiday on.
                    if (CommandManagement.getValueFromDevValueList(Msg.ATR.holidayoption.toString()).equals("0")) {
                        // set holiday = off
                        setCalendarToCurrentTime();
                        updateViewsForHolidayOff();
                    } else {
                        // set holiday = on
                        String start_time = CommandManagement.getValueFromDevValueList(Msg.ATR.holidaystart.toString());
                        // Start is handled before end, so the end branch sets the final button
                        // state.
                        updateViewsForHolidayOn(start_time, Msg.ATR.holidaystart.toString());

                        String end_time = CommandManagement.getValueFromDevValueList(Msg.ATR.holidayend.toString());
                        updateViewsForHolidayOn(end_time, Msg.ATR.holidayend.toString());
                    }
                }
            } else if (msg.what == MSG_SET_FINISH) {
                // A successful SET_HOLIDAY reply closes the screen.
                finish();
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * 远程异步调用监听中转类
     */
    private ArrayentResponseListener mArrayentListener = new ArrayentResponseListener() {
        // Only posts messages to the handler, leaving all view changes to it; other reply names
        // are ignored and exceptions are logged.
        @Override
        public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
            try {
                if (msgName.equals(CMD_SET_HOLIDAY)) {
                    Message.obtain(handler, MSG_SET_FINISH).sendToTarget();
                } else if (msgName.equalsIgnoreCase(Msg.CMD.getDeviceValueList.toString())) {
                    // Stores the fresh table before MSG_GET_VALUE_LIST makes the handler read
                    // device values.
                    DeviceListActivity.deviceValueList = hTable;
                    Message.obtain(handler, MSG_GET_VALUE_LIST).sendToTarget();
                }
            } catch (Exception e) {
                LogUtil.trace(Log.ERROR, TAG, e.getMessage());
            }
        }

        @Override
        public void onRequestFault(String msgName, String msgCode, String msgText) {
        }
    };

    /**
     * 设置线程
     */
    private class SetMultiDataTask extends AsyncTask<Object, String, String> {
        /**
         * Expects the command name and then the attribute table; the outcome arrives through
         * mArrayentListener, not through the task result.
         */
        @Override
        protected String doInBackground(Object... params) {
            String cmd = params[0].toString();
            Hashtable<String, Object> hashTable = (Hashtable<String, Object>) params[1];
            ArrayentMsgManager.setMultiDeviceAttributes2(cmd, hashTable, mArrayentListener);
            return null;
        }
    }

    /**
     * 定时线程
     */
    private class TimeThread extends Thread {
        /**
         * Each round asks for the device value list, then waits about a minute before the next
         * one.
         */
        @Override
        public void run() {
            // Exits when polling is stopped or another thread has replaced this one.
            while (allLoop && mTimeThread == this) {
                // A new task is made each round, since an AsyncTask can run only once.
                DataTask task = new DataTask();
                task.execute("all", Msg.CMD.getDeviceValueList.toString());
                // Waits in one-second steps so a stop is noticed within about a second.
                int counter = 0;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        counter++;
                        // The counter reaches 60 after about 60 seconds, when 60 * 1000 < 60000
                        // fails and the round ends.
                        if (allLoop && (counter * 1000 < 60000)) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and a new round starts if polling is
                        // still on.
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 数据异步任务
     */
    private class DataTask extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Only the pair all and getDeviceValueList starts a request; other arguments do
            // nothing.
            String deviceId = params[0];
            String cmd = params[1];

            if (deviceId.equals("all")) {
                if (Msg.CMD.getDeviceValueList.toString().equals(cmd)) {
                    ArrayentMsgManager.getDeviceValueList(mArrayentListener, Msg.devId);
                }
            }
            return null;
        }
    }

    /**
     * Turns the start wheel indexes back into a time, e.g. indexes 1, 11, 23, 18 and 3 return
     * 201312241830 for the device and set mFromDate to 2013-12-24 18:30.
     */
    @SuppressLint("DefaultLocale")
    private String getFromValue() {
        int fyear = wvFromYear.getCurrentItem() + BEGIN_YEAR;
        int fmonth = wvFromMonth.getCurrentItem();
        int fday = wvFromDay.getCurrentItem() + 1;
        int fhour = wvFromHour.getCurrentItem();
        int fmin = wvFromMin.getCurrentItem() * 10;
        String value = String.format("%d%02d%02d%02d%02d", fyear, fmonth + 1, fday, fhour, fmin);
        mFromDate = String.format("%d-%02d-%02d %02d:%02d", fyear, fmonth + 1, fday, fhour, fmin);
        return value;
    }

    /**
     * Same conversion for the end wheels, filling mToDate.
     */
    @SuppressLint("DefaultLocale")
    private String getToValue() {
        int fyear = wvToYear.getCurrentItem() + BEGIN_YEAR;
        int fmonth = wvToMonth.getCurrentItem();
        int fday = wvToDay.getCurrentItem() + 1;
        int fhour = wvToHour.getCurrentItem();
        int fmin = wvToMin.getCurrentItem() * 10;
        String value = String.format("%d%02d%02d%02d%02d", fyear, fmonth + 1, fday, fhour, fmin);
        mToDate = String.format("%d-%02d-%02d %02d:%02d", fyear, fmonth + 1, fday, fhour, fmin);
        return value;
    }
}
