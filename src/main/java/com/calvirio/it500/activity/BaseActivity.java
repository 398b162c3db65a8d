/*
 * Base activity shared by the app's screens. Each instance records itself as the static foreground
 * activity and joins a static list, so any screen can finish them all and kill the process. On
 * every start it rebuilds a four-button bottom menu from the subclass layout. A main-thread
 * Handler maps integer message codes to a counted progress dialog, toasts, dialogs, a retry prompt
 * or app exit. It also turns encoded temperature strings into integer, decimal and unit text. A
 * broadcast receiver reacts to screen off, screen on, home and "exit" by flagging screen state,
 * logging in again through ArrayentMsgManager or exiting.
 */
package com.calvirio.it500.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.holiday.HolidayActivity;
import com.calvirio.it500.activity.login.LoginActivity;
import com.calvirio.it500.activity.setting.SettingsActivity;
import com.calvirio.it500.activity.zone.ZoneActivity;
import com.calvirio.it500.utils.AlgorithmHelper;
import com.calvirio.it500.custom.CustomProgressDialog;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.manager.Msg.ATR;
import com.calvirio.it500.manager.Msg.CMD;
import com.calvirio.it500.ntp.NtpClient;
import com.calvirio.it500.setting.SettingHelper;
import com.calvirio.it500.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity {
    /**
     * Static pointer to the most recently created or started screen; the menu listener, dialogs
     * and receiver use it as their context instead of this, so they act on whichever screen is in
     * front.
     */
    public static BaseActivity currentActivity = null;
    public CustomProgressDialog progressDialog;
    public AlertDialog.Builder builder;

    /**
     * Shared across all screens; set by setIsZone1Only and read by the current-temperature menu
     * button to choose between CurrentTemp and ZoneActivity.
     */
    public static boolean isZone1Only = false;
    public static boolean isExitApp = false;
    public static String currentUnit;

    // broadcasts of screen off, screen on and home key pushed
    private static final String HOME_ACTION = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    private static final String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";
    private static final String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
    /**
     * App-defined action; any sender broadcasting it makes a registered receiver call exitApp.
     */
    private static final String EXIT_ACTION = "exit";
    /**
     * Holds the receiver registered by startReceiver; stopReceiver unregisters only this one, and
     * setReceiver(null) makes stopReceiver skip unregistering.
     */
    private LockScreenReceiver receiver;

    public final static int MSG_SENDBEGIN = 1;// 开始提交数据
    public final static int MSG_SENDEND = 2;// 数据提交成功并获取返回数据
    public final static int MSG_ERROR = 3;// ioexception问题
    public final static int MSG_FAILE = 4;// 服务器返回数据失败
    public final static int MSG_CORRECT = 5;// 服务器返回数据成功
    public final static int MSG_RETURNCODE_ERROR = 6;// returncode error
    public final static int NETWORK_ERROR = 7;// invalid network
    public final static int MSG_TIMEOUT = 8;// time out
    public final static int MSG_CLIENT_ERROR = 9;// client exception
    public final static int MSG_EXCEPTION_ERROR = 10;// exception error
    public final static int MSG_LOGIN_ERROR = 11;// login exception
    public final static int MSG_RETRY = 12;// retry
    public final static int MSG_EXIT = 13;// exit
    public final static int MSG_SHOW_TIME = 14;// show time
    public final static int MSG_DEBUG_ERROR = 15;// debug message
    /**
     * BaseHandler accepts this code but does nothing with it.
     */
    public final static int MSG_GET_VALUE_LIST = 10000;

    /**
     * Highlighted backgrounds in the same index order as mBottomBtn, so setIconIndicate(i) pairs
     * button i with drawable i.
     */
    private final int[] btnbk = {R.drawable.bottom_cur_light,
            R.drawable.bottom_holiday_light,
            R.drawable.bottom_setting_light,
            R.drawable.bottom_return_light};

    /**
     * Starts true and is set false by NETWORK_ERROR; nothing here sets it back to true.
     */
    public boolean networkStatus = true;
    /**
     * Count of outstanding SENDBEGIN requests; the progress dialog closes only when it returns to
     * zero.
     */
    public int msgNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen as foreground as soon as it is created, before onStart sets it
        // again.
        currentActivity = BaseActivity.this;

        // add activity to the activity list
        activityList.add(BaseActivity.this);
    }

    @Override
    protected void onDestroy() {
        activityList.remove(BaseActivity.this);
        super.onDestroy();
    }

    // exit the activity
    public void exitActivity() {
        // With an empty list nothing is finished and the process is not killed.
        if (activityList.size() > 0) {
            for (Activity a : activityList) {
                a.finish();
            }

            // kill the application's process
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resetting the foreground pointer on every start means returning to an older screen makes
        // it current again.
        currentActivity = BaseActivity.this;
        // A fresh start discards any pending count, so the next SENDBEGIN starts counting from
        // zero.
        msgNum = 0;

        // need to init all button after one activity started
        initButton();
    }

    public static List<Activity> activityList = new ArrayList<Activity>();

    public void setReceiver(LockScreenReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Shutdown order: stop the NTP time updates, unregister the receiver, then finish every
     * activity and kill the process; any exception along the way is only printed.
     */
    public void exitApp() {
        try {
            NtpClient.stopAddTime();

            stopReceiver();

            exitActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCountry() {
        Locale locale = getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * Only valid after onStart has run initButton and the layout contained the bottom menu view.
     */
    public void hideBottomMenu() {
        mBottomMunu.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the other menu buttons keep their
     * positions.
     */
    public void hideZoneMenu() {
        mBottomBtn[0].setVisibility(View.INVISIBLE);
    }

    public void hideHolidayMenu() {
        mBottomBtn[1].setVisibility(View.INVISIBLE);
    }

    public void hideSettingMenu() {
        mBottomBtn[2].setVisibility(View.INVISIBLE);
    }

    public void hideReturnMenu() {
        mBottomBtn[3].setVisibility(View.INVISIBLE);
    }

    public Button getZoneMenu() {
        return mBottomBtn[0];
    }

    public Button getHolidayMenu() {
        return mBottomBtn[1];
    }

    public Button getSettingMenu() {
        return mBottomBtn[2];
    }

    /**
     * Indices 0 to 3 pick current temp, holiday, setting or return; anything else is ignored, and
     * a button missing from the layout only prints the exception.
     */
    public void setIconIndicate(int indicate) {
        if (indicate >= 0 && indicate <= 3) {
            try {
                mBottomBtn[indicate].setBackgroundResource(btnbk[indicate]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private LinearLayout mBottomMunu;
    /**
     * Slots 0 to 3 hold current temp, holiday, setting and return; a slot is null when the layout
     * lacks that button.
     */
    private Button[] mBottomBtn = new Button[4];

    private void initButton() {
        mBottomMunu = (LinearLayout) findViewById(R.id.layout_bottom_menu);
        mBottomBtn[0] = (Button) findViewById(R.id.btn_bottom_current_temp);
        mBottomBtn[1] = (Button) findViewById(R.id.btn_bottom_holiday);
        mBottomBtn[2] = (Button) findViewById(R.id.btn_bottom_setting);
        mBottomBtn[3] = (Button) findViewById(R.id.btn_bottom_return);


        // Every button found is made visible again and given the shared listener, undoing any hide
        // call from an earlier start.
        for (int i = 0; i < 4; i++) {
            if (mBottomBtn[i] != null) {
                mBottomBtn[i].setVisibility(View.VISIBLE);
                mBottomBtn[i].setOnClickListener(MenuButtonClickListener);
            }
        }
    }

    private View.OnClickListener MenuButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The view id picks the action, so the same listener serves all four buttons.
            int index = v.getId();
            {
                switch (index) {
                    case R.id.btn_bottom_current_temp:
                        LogUtil.trace(Log.VERBOSE, "zone1 only = " + isZone1Only);
                        // When only zone 1 exists, the zone list is skipped and CurrentTemp opens
                        // directly for "z1room".
                        if (isZone1Only) {
                            Bundle bundle = new Bundle();
                            bundle.putString("roomType", "z1room");

                            Intent intent = new Intent(BaseActivity.currentActivity,
                                    CurrentTemp.class);
                            intent.putExtras(bundle);
                            // startActivity runs on the activity that owns this listener, while
                            // the intent's context is the static current activity.
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(BaseActivity.currentActivity, ZoneActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case R.id.btn_bottom_holiday:
                        // Skips opening a second holiday screen if the holiday screen is already
                        // in front; the setting button follows the same rule.
                        if (!(BaseActivity.currentActivity instanceof HolidayActivity)) {
                            Intent intent = new Intent(BaseActivity.currentActivity,
                                    HolidayActivity.class);
                            startActivity(intent);
                        }

                        break;
                    case R.id.btn_bottom_setting:

                        if (!(BaseActivity.currentActivity instanceof SettingsActivity)) {
                            Intent intent2 = new Intent(BaseActivity.currentActivity,
                                    SettingsActivity.class);
                            startActivity(intent2);
                        }
                        break;

                    case R.id.btn_bottom_return:
                        // Because onKeyDown swallows the back key, this button is the in-app way
                        // to leave a screen.
                        BaseActivity.currentActivity.finish();
                        break;

                    default:
                        break;
                }


            }
        }
    };

    @Override
    protected void onStop() {
        // Dismisses the dialog whatever msgNum is, so a screen never keeps a dialog once it stops;
        // onPause below does the same.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
    }

    public void setIsZone1Only(Hashtable<String, Object> htable_rt) {
        // A systype value of "0" means zone 1 only; any other value enables the zone list.
        if (CommandManagement.getValue(ATR.systype.toString(), htable_rt).equals("0")) {
            isZone1Only = true;
        } else {
            isZone1Only = false;
        }
    }

    public void showWarningDialog(BaseActivity current, int message) {
        // Builds a new local builder rather than using the builder field, and shows it on the
        // screen passed in.
        AlertDialog.Builder builder = new AlertDialog.Builder(current);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.close, null).show();
    }

    public void showMessageDialog(BaseActivity current, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(current);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.ok, null).show();
    }

    public void showProgressDialog() {
        // The count rises even when no dialog is created, so every SENDBEGIN needs a matching
        // SENDEND before the dialog can close.
        msgNum++;

        if (currentActivity != null) {
            if (!currentActivity.isFinishing()) {
                // Only one dialog is shown at a time; later SENDBEGIN messages just raise the
                // count. Example: two SENDBEGIN then one SENDEND leave msgNum at 1 and the dialog
                // open; the second SENDEND closes it.
                if (progressDialog == null) {
                    // Created on the static current activity, which may differ from the instance
                    // holding the field.
                    progressDialog = CustomProgressDialog.createDialog(currentActivity);
                    // Not cancellable by back or outside touch, so only closeProgressDialog,
                    // onPause or onStop remove it.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            }
        }
    }

    public void closeProgressDialog() {
        msgNum--;
        // Clamped so extra SENDEND messages, such as those arriving after onStart reset the count,
        // cannot push it below zero.
        if (msgNum < 0) msgNum = 0;
        if (progressDialog != null && msgNum == 0) {
            // A finishing activity keeps its dialog reference, so onPause or onStop dismisses it
            // instead.
            if (!isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public void sendMsg(int what) {
        Message msg = new Message();
        msg.what = what;
        // Posting through the Handler moves the work onto the main thread, so background code can
        // trigger UI changes with a code alone.
        BaseHandler.sendMessage(msg);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread building the activity, the main
     * thread, so handleMessage runs there.
     */
    public Handler BaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SENDBEGIN:
                    showProgressDialog();
                    break;

                case MSG_SENDEND:

                    closeProgressDialog();

                    break;

                case MSG_ERROR:
                    Toast.makeText(BaseActivity.currentActivity, "IOException...", Toast.LENGTH_SHORT)
                            .show();
                    System.out.println("IOException... " + msg.obj);
                    break;

                case MSG_RETURNCODE_ERROR:
                    // The sender passes the server return code in arg1; it is only printed, and
                    // the user sees a generic device error.
                    int returnCode = msg.arg1;
                    System.out.println("return code = " + returnCode);
                    Toast.makeText(BaseActivity.currentActivity, R.string.error_device_msg,
                            Toast.LENGTH_SHORT).show();

                    break;

                case NETWORK_ERROR:
                    networkStatus = false;
                    showWarningDialog(BaseActivity.currentActivity, R.string.network_error);
                    break;

                case MSG_TIMEOUT:

                    Toast.makeText(BaseActivity.currentActivity, R.string.time_out, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case MSG_CLIENT_ERROR:
                    Toast.makeText(BaseActivity.currentActivity, R.string.error, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case MSG_EXCEPTION_ERROR:
                    Toast.makeText(BaseActivity.currentActivity, R.string.error, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case MSG_LOGIN_ERROR:
                    showMessageDialog(BaseActivity.currentActivity, R.string.error, R.string.login_error);
                    break;

                case MSG_RETRY:
                    // Shows the retry prompt unless one is already open.
                    sendRetryMessage();
                    break;

                case MSG_GET_VALUE_LIST:

                    break;

                case MSG_EXIT:
                    exitApp();
                    break;

                case MSG_SHOW_TIME:
                    // Shows the hour and minute fields last set on NtpClient.
                    Toast.makeText(currentActivity, NtpClient.hour + ":" + NtpClient.minute, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_DEBUG_ERROR:
                    // Senders must set msg.obj, because it is converted to text without a null
                    // check.
                    String showMessage = msg.obj.toString();
                    Toast.makeText(currentActivity, showMessage, Toast.LENGTH_SHORT).show();
                    break;
            }

            super.handleMessage(msg);

        }
    };

    /**
     * Non-null while a retry dialog is showing; it guards against a second dialog, and every
     * button and the cancel path clear it.
     */
    private AlertDialog.Builder retryBuilder;

    public void sendRetryMessage() {
        try {
            if (retryBuilder == null) {
                retryBuilder = new AlertDialog.Builder(currentActivity);
                retryBuilder.setTitle(R.string.error);
                retryBuilder.setMessage(R.string.msg_network);
                retryBuilder.setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared first so a later failure of the retried request can open
                                // a new prompt.
                                retryBuilder = null;

                                BaseArrayentDataTask getData = new BaseArrayentDataTask();
                                // Network work goes to AsyncTask, whose "retry" command calls
                                // ArrayentMsgManager.sendRetryMessage off the main thread.
                                getData.execute(new String[]{"retry"});

                            }
                        });

                retryBuilder.setNegativeButton(R.string.exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the receiver makes exitApp's stopReceiver skip
                                // unregistering it.
                                setReceiver(null);
                                retryBuilder = null;

                                // Exit goes through the Handler instead of calling exitApp
                                // directly, so it runs after this click callback returns.
                                BaseHandler.sendEmptyMessage(MSG_EXIT);
                            }
                        });
                retryBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        retryBuilder = null;
                    }
                });
                retryBuilder.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any network the connectivity service reports is CONNECTED, and false
     * when the service or its list is missing.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The decimal digit, dot and unit always share one visibility, so callers can hide all three
     * together for sentinel or whole-degree displays.
     */
    private void showTempTextView(boolean isVisible, TextView tvDecValue, TextView tvDot, TextView tvUnit) {
        if (isVisible) {
            tvDot.setVisibility(View.VISIBLE);
            tvDecValue.setVisibility(View.VISIBLE);
            tvUnit.setVisibility(View.VISIBLE);
        } else {

            tvDot.setVisibility(View.GONE);
            tvDecValue.setVisibility(View.GONE);
            tvUnit.setVisibility(View.GONE);
        }
    }

    /**
     * zoneTemp is a digit string in hundredths of a degree, padded to four digits; unit "0"
     * selects °C and "1" selects °F, and roomType only changes how "6000" is read.
     */
    public void displayTempAndUnit(TextView tvIntValue, TextView tvDecValue, TextView tvDot, TextView tvUnit,
                                   String zoneTemp, String unit, String roomType) {
        try {
            //init the temperature unit
            if (unit.equalsIgnoreCase("0")) {
                tvUnit.setText(R.string.unit_c);
            } else if (unit.equalsIgnoreCase("1")) {
                tvUnit.setText(R.string.unit_f);
            }

            // A raw "0" shows as 0.0 without running the digit split below.
            if (zoneTemp.equals("0")) {
                tvIntValue.setText("0");
                tvDecValue.setText("0");

                showTempTextView(true, tvDecValue, tvDot, tvUnit);

            } else if (zoneTemp.equals("5000") || (roomType.equals("z2room") && zoneTemp.equals("6000"))) {
                if (zoneTemp.equals("5000")) {
                    tvIntValue.setText("Err");
                } else {
                    tvIntValue.setText("---");
                }

                showTempTextView(false, tvDecValue, tvDot, tvUnit);

            } else if (zoneTemp.equals("7000") || zoneTemp.equals("8000")) {
                if (zoneTemp.equals("7000")) {
                    tvIntValue.setText("LO");
                } else {
                    tvIntValue.setText("HI");
                }
                showTempTextView(false, tvDecValue, tvDot, tvUnit);

            } else {
                // show temperature
                String compareResult;

                LogUtil.trace(Log.VERBOSE, "zoneTemp length = " + zoneTemp.length());

                // left-pad the value with zeros to four digits
                if (zoneTemp.length() < 4) {
                    int length = 4 - zoneTemp.length();
                    String compareStr = "";
                    for (int i = 0; i < length; i++) {
                        compareResult = compareStr + "0";
                        compareStr = compareResult;
                    }

                    zoneTemp = compareStr + zoneTemp;
                }

                LogUtil.trace(Log.VERBOSE, "zoneTemp after = " + zoneTemp);

                if (unit.equalsIgnoreCase("0")) {
                    // Splits "2375" into 23 and 75; the hundredths then map to one decimal digit.
                    String zoneTempString = zoneTemp.substring(0, 2);
                    String subZoneTemp = zoneTemp.substring(2);
                    int zoneTempInt = Integer.parseInt(zoneTempString);
                    int subZoneTempInt = Integer.parseInt(subZoneTemp);

                    // Exactly 50 shows .5; above 50 rounds up to the next whole degree with .0,
                    // and below 50 drops to .0. So "2350" gives 23.5, "2375" gives 24.0 and "0095"
                    // gives 1.0.
                    if (subZoneTempInt == 50) {
                        subZoneTemp = "5";
                    } else if (subZoneTempInt > 50) {
                        zoneTempInt++;
                        subZoneTemp = "0";
                    } else {
                        subZoneTemp = "0";
                    }

                    zoneTempString = "" + zoneTempInt;
                    tvIntValue.setText(zoneTempString);
                    tvDecValue.setText(subZoneTemp);
                    showTempTextView(true, tvDecValue, tvDot, tvUnit);

                } else if (unit.equalsIgnoreCase("1")) {
                    // Fahrenheit shows whole degrees only, so the decimal and dot are hidden while
                    // the unit is turned back on.
                    String zoneTempString = getPointValue4F(zoneTemp, unit);

                    tvIntValue.setText(zoneTempString);

                    showTempTextView(false, tvDecValue, tvDot, tvUnit);
                    tvUnit.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With unit "1" the first two characters become whole degrees and the rest the fraction,
     * giving a Celsius string such as "23.50" for TemperatureUtils.toFahrenheit; the result is
     * forced to exactly two characters.
     */
    public String getPointValue4F(String zTemp, String unit) {
        String zoneTempString = "";

        if (unit.equals("1")) {
            String zoneTempFInt = zTemp.substring(0, 2);
            String zoneTempFDec = zTemp.substring(2);

            String celciusTemp = zoneTempFInt + "." + zoneTempFDec;

            zoneTempString = TemperatureUtils.toFahrenheit(celciusTemp);

            // A one-character result gets a leading zero ("9" becomes "09"), and a longer one
            // keeps its first two characters ("74.3" becomes "74").
            if (zoneTempString.length() == 1) {
                zoneTempString = "0" + zoneTempString;
            } else if (zoneTempString.length() > 2) {
                zoneTempString = zoneTempString.substring(0, 2);
            }
        } else {
            // For any other unit, the two whole digits and the first fractional digit are
            // formatted as "d.d", so "2350" gives "23.3" style output from 23 and 3.
            int zTempIntValue = Integer.parseInt(zTemp.substring(0, 2));
            int zTempDecValue = Integer.parseInt(zTemp.substring(2, 3));

            zoneTempString = String.format("%d.%d", zTempIntValue, zTempDecValue);
        }

        return zoneTempString;
    }

    /**
     * params[0] is the command: "login" (case-insensitive) expects name, password and app id in
     * params[1] to params[3], while "retry" (exact match) needs nothing else. Results arrive
     * through baseListener, not the task's return value.
     */
    class BaseArrayentDataTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String command = params[0];
            if (command.equalsIgnoreCase("login")) {
                Hashtable<String, Object> arrayentLoginHtable = new Hashtable<String, Object>();

                arrayentLoginHtable.put(ATR.name.toString(), params[1]);
                arrayentLoginHtable.put(ATR.password.toString(), params[2]);
                arrayentLoginHtable.put(ATR.appId.toString(), params[3]);

                // The login result comes back to baseListener, which stores the session values.
                ArrayentMsgManager.loginCustomer(arrayentLoginHtable, baseListener);
            } else if (command.equals("retry")) {
                ArrayentMsgManager.sendRetryMessage();
            }
            return null;
        }
    }

    private void backToLoginActivity() {
        Intent intent = new Intent(currentActivity, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Shared callback for login requests made through BaseArrayentDataTask.
     */
    ArrayentResponseListener baseListener = new ArrayentResponseListener() {
        @Override
        public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
            if (msgName.equalsIgnoreCase(CMD.userLogin.toString())) {
                // Marks the screen as on again once login succeeds; the screen-on broadcast has
                // already set this when it started the login.
                ArrayentMsgManager.isScreenOn = true;

                // Stores the new token and user id in static Msg fields, where later requests read
                // them.
                Msg.securityToken = (String) hTable.get(ATR.securityToken.toString());
                Msg.userId = (String) hTable.get(ATR.userId.toString());

                LogUtil.trace(Log.VERBOSE, "new Token = " + Msg.securityToken);
            }
        }

        @Override
        public void onRequestFault(String msgName, String errorCode, String errorMsg) {
            LogUtil.trace(Log.VERBOSE, "Login exception ------------------");

        }
    };

    // broadcast of screen off, screen on and home pressed
    class LockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("broadcast action = " + intent.getAction());

            String action = intent.getAction();
            if (action.equals(HOME_ACTION)) {
                // press home button
                String reason = intent.getStringExtra("reason");

                LogUtil.trace(Log.VERBOSE, "reason = " + reason);

                // Only the "homekey" reason exits the whole app; "lock" just marks the screen off,
                // and other or missing reasons are ignored.
                if (reason != null) {
                    if (reason.equals("homekey")) {

                        exitApp();
                    } else if (reason.equals("lock")) { // press lock button

                        ArrayentMsgManager.isScreenOn = false;
                    }
                }
            } else if (action.equals(SCREEN_OFF_ACTION)) {
                // press power button
                // to screen off
                ArrayentMsgManager.isScreenOn = false;

            } else if (action.equals(SCREEN_ON_ACTION)) {
                // to screen on by press power button
                if (!(currentActivity instanceof LoginActivity)) {

                    loginCustomer();
                    ArrayentMsgManager.isScreenOn = true;
                }else {
                    ArrayentMsgManager.isScreenOn = true;
                }

            } else if (action.equals(EXIT_ACTION)) {
                // exit the application
                exitApp();
            }
        }

    }

    public void startReceiver() {
        try {
            // Each call makes a new receiver and overwrites the field, so only the latest
            // registration can later be removed by stopReceiver.
            receiver = new LockScreenReceiver();
            IntentFilter filter = new IntentFilter();

            filter.addAction(SCREEN_OFF_ACTION);
            // The filter covers the four actions LockScreenReceiver handles.
            filter.addAction(HOME_ACTION);
            filter.addAction(SCREEN_ON_ACTION);
            filter.addAction(EXIT_ACTION);

            registerReceiver(receiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopReceiver() {
        // Does nothing when no receiver is held, for example after setReceiver(null).
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    public void loginCustomer() {
        // Credentials come from SettingHelper, saved by an earlier login.
        String email = SettingHelper.getUserName(this);
        String password = SettingHelper.getPassword(this);

        String isChecked = SettingHelper.getIsChecked(this);
        // Only a saved-credentials flag of "1" allows a silent login; otherwise the user is sent
        // to LoginActivity to enter them again.
        if (isChecked.equals("1")) {
            // The stored password goes through AlgorithmHelper.encrypted with "MD5" before it is
            // sent, and the task runs the login off the main thread.
            password = AlgorithmHelper.encrypted(password, "MD5");
            BaseArrayentDataTask getData = new BaseArrayentDataTask();
            getData.execute(new String[]{"login", email, password, "1097"});
        } else {
            backToLoginActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key on every screen, so leaving a screen takes
                // the bottom return button.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
