/*
 * Runs the login screen: it restores remembered credentials, checks connectivity and syncs time
 * with NTP servers, then signs the user in and opens the device list. A login click filters and
 * hashes the password and starts an ArrayentDataTask. That task calls
 * ArrayentMsgManager.loginCustomer, whose listener stores the session values in Msg and posts to
 * the handler, which opens DeviceListActivity or re-enables the login button. Without a network,
 * the handler shows a retry dialog that calls getNtpTime again or sends MSG_EXIT to exit. The
 * handler, the listener and the ArrayentDataTask share the widget fields and the static Msg
 * fields.
 */
package com.calvirio.it500.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.forgotpwd.ForgotPassActivity;
import com.calvirio.it500.utils.AlgorithmHelper;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;
import com.calvirio.it500.setting.SettingHelper;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Hashtable;

/**
 *
 * login activity class
 */
public class LoginActivity extends BaseActivity {
    /**
     * send begin message int
     */
    private static final int MSG_SENDBEGIN = 1;
    /**
     * send end message int
     */
    private static final int MSG_SENDEND = 2;
    /**
     * network error int
     */
    private static final int NETWORK_ERROR = 7;
    /**
     * msg user login int
     */
    private static final int MSG_USERLOGIN = 1001;
    /**
     * msg get get device list int
     */
    private static final int MSG_GET_DEVLIST = 1002;
    /**
     * msg time retry int
     */
    private static final int MSG_TIME_RETRY = 1003;
    /**
     * msg login enable int
     */
    private static final int MSG_LOGIN_ENABLE = 1004;
    /**
     * app id in account
     */
    private final String appId = "YOUR_ARRAYENT_APP_ID";
    /**
     * app ntp server list
     */
    private final String[] ntpServer = {System.getProperty("thermostat.ntp", "time.apple.com")};
    /**
     * builder of the network retry dialog
     **/
    private AlertDialog.Builder retryTimeBuilder;
    /**
     * arrayent Response listener
     */
    ArrayentResponseListener listener = new ArrayentResponseListener() {

        // Runs after loginCustomer succeeds; the UI work goes through the handler so that it
        // happens on the thread that created the handler.
        @Override
        public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
            Message msg = new Message();
            if (msgName.equalsIgnoreCase(Msg.CMD.userLogin.toString())) {
                // The user name is read back from the text field, not from the response; only the
                // token and user id come from hTable.
                Msg.userName = edtUserId.getText().toString().trim();
                Msg.securityToken = (String) hTable.get(Msg.ATR.securityToken.toString());
                Msg.userId = (String) hTable.get(Msg.ATR.userId.toString());
                msg.what = MSG_USERLOGIN;
            }
            // For any command other than userLogin the message keeps what == 0, which the
            // handler's default case ignores.
            handler.sendMessage(msg);
        }

        // A failed login re-enables the button that onClick disabled; faults for other commands
        // are ignored, and errorCode and errorMsg are not shown.
        @Override
        public void onRequestFault(String msgName, String errorCode, String errorMsg) {
            if (msgName.equalsIgnoreCase(Msg.CMD.userLogin.toString())) {
                handler.sendEmptyMessage(MSG_LOGIN_ENABLE);
            }
        }

    };
    /**
     * user name string
     */
    private String user = "";
    /**
     * password string
     */
    private String password = "";
    /**
     * UI - user id EditText
     */
    private EditText edtUserId = null;
    /**
     * UI - password edit text
     */
    private EditText edtPassword = null;
    /**
     * UI - login button
     */
    private Button btnLogin = null;
    /**
     * UI - forget password button
     */
    private Button btnForgotPas = null;
    /**
     * UI - remember password check box
     */
    private CheckBox cbLoginedFlag = null;
    /**
     * UI - version TextView
     */
    private TextView tvVersion;

    /**
     * UI - click listener for items
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        // Handles all three clickable views, which initEvent registers against this one listener
        // and which are told apart by view id.
        @Override
        public void onClick(View v) {
            if (v.getId() == btnLogin.getId()) {
                String id = edtUserId.getText().toString().trim();
                // The password keeps only letters and digits, so "ab c!1" is sent as "abc1", and a
                // password made only of symbols counts as empty.
                String pwd = removeNonAlphanumericChars(edtPassword.getText().toString());
                // An empty id or filtered password does nothing and shows no message.
                if (id == null || id.equals("") || pwd == null || pwd.equals("")) {

                }else {
                    // Disabling stops repeated clicks from starting parallel logins;
                    // onRequestFault or the next onStart enables it again.
                    btnLogin.setEnabled(false);

                    // Encrypt password with MD5
                    String password = AlgorithmHelper.encrypted(pwd, "MD5");

                    // The parameters are in the order doInBackground reads them: command, id,
                    // hashed password and appId.
                    ArrayentDataTask getData = new ArrayentDataTask();
                    getData.execute(new String[]{"login", id, password, appId});
                }
            } else if (v.getId() == btnForgotPas.getId()) {
                // Turns the button text green; onStart sets it back to white when the user
                // returns.
                setForgetTextColor(true);
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgotPassActivity.class);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }else if(v.getId() == cbLoginedFlag.getId()){
                // Clicking the checkbox saves or clears the stored credentials at once, depending
                // on its new state.
                setDefaultValue();
            }
        }
    };
    /**
     * handler for responsive message
     */
    Handler handler = new Handler() {
        // Only MSG_USERLOGIN, MSG_LOGIN_ENABLE and MSG_TIME_RETRY do anything here; other codes
        // fall through to the default case.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_USERLOGIN:
                    Intent intent=new Intent();
                    intent.setClass(LoginActivity.this, DeviceListActivity.class);
                    LoginActivity.this.startActivity(intent);
                    break;

                case MSG_LOGIN_ENABLE:
                    btnLogin.setEnabled(true);
                    break;

                case MSG_TIME_RETRY:
                    sendRetryTimeMessage();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * @brief get ntp network time
     */
    private void getNtpTime(){
        // With a network, one ArrayentDataTask is started per entry of ntpServer, which here has
        // one element; otherwise the retry dialog is requested through the handler.
        if(isNetworkAvailable(this)){
            for(int i = 0,iCount = ntpServer.length;i < iCount;i++){
                ArrayentDataTask getData = new ArrayentDataTask();
                getData.execute(new String[]{"getTime", ntpServer[i]});
            }
        } else {
            // Posting the message instead of calling sendRetryTimeMessage directly lets this path
            // also run from the dialog's retry button.
            handler.sendEmptyMessage(MSG_TIME_RETRY);
        }
    }

    /**
     * @fn     isNetworkAvailable
     * @brief  whether is network available or not
     *
     * @param  activity - Activity - need to check activity context
     *
     * @return boolean
     */
    private boolean isNetworkAvailable(Activity activity){
        // Returns true as soon as any network reports CONNECTED, and false when the service is
        // missing, the list is null or empty, or no network is connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if(networkInfo == null || networkInfo.length <= 0){
                return false;
            }else {
                for (int i = 0;i < networkInfo.length;i++) {
                    if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * background task for user login and NTP time requests
     *
     */
    class ArrayentDataTask extends AsyncTask<String, String, String> {

        /**
         * Runs the command named in params[0]; both branches return null, so no result reaches
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            String cmd = params[0];
            if (cmd.equalsIgnoreCase("login")) {
                // Checks the raw password field rather than the filtered value passed in
                // params[2], so this test passes for any non-empty input.
                String id = edtUserId.getText().toString().trim();
                String pas = edtPassword.getText().toString();
                if (id == null || id.equals("") || pas == null || pas.equals("")) {

                } else {
                    // Saving or clearing remembered credentials happens here, just before the
                    // login request, using the current checkbox state.
                    setDefaultValue();
                    Hashtable<String, Object> hTable = new Hashtable<String, Object>();
                    // params[1] to params[3] are placed under the Msg.ATR keys name, password and
                    // appId that loginCustomer receives.
                    hTable.put(Msg.ATR.name.toString(), params[1]);
                    hTable.put(Msg.ATR.password.toString(), params[2]);
                    hTable.put(Msg.ATR.appId.toString(), params[3]);
                    ArrayentMsgManager.loginCustomer(hTable, listener);
                }
            } else if(cmd.equalsIgnoreCase("getTime")){
                NtpClient ntpClient = new NtpClient();
                // MSG_SENDBEGIN and MSG_SENDEND go through currentActivity's sendMsg and enclose
                // the whole request with its retries.
                currentActivity.sendMsg(MSG_SENDBEGIN);
                boolean ret = ntpClient.requestTime(params[1], 10000);
                // The first request is followed by up to 5 more, so a server that never answers is
                // tried 6 times, each with a timeout argument of 10000.
                for (int retCount = 0; !ret && retCount < 5;) {
                    ++retCount;
                    ret = ntpClient.requestTime(params[1], 10000);
                }
                msgNum = 1;
                currentActivity.sendMsg(MSG_SENDEND);
                // setSystemTime is called only when all attempts failed.
                if(!ret){
                    ntpClient.setSystemTime();
                }
                // Calling stopAddTime first keeps restarts from stacking; onDestroy calls
                // stopAddTime again.
                NtpClient.stopAddTime();
                NtpClient.startAddTime();
            }

            return null;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: checkEncryptPassword rewrites the stored password before onStart
        // reads it, and initWidget must set the widget fields before initEvent and getNtpTime use
        // them.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);
        checkEncryptPassword();         // to encrypt the password
        initWidget();
        initEvent();
        startReceiver();
        // Time sync starts at once on creation, before the user logs in.
        getNtpTime();
        LogUtil.trace(Log.VERBOSE, "LoginActivity OnCreate()");
    }

    @Override
    protected void onDestroy() {
        // Stops the receiver and the static NtpClient timer started in onCreate and
        // doInBackground.
        super.onDestroy();
        LogUtil.trace(Log.VERBOSE, "destory");
        stopReceiver();
        NtpClient.stopAddTime();
    }

    @Override
    protected void onStart() {
        // Runs on each return to this screen, including after DeviceListActivity closes, so the
        // fields are reloaded and the login button is enabled again.
        super.onStart();
        setIconIndicate(3);
        hideZoneMenu();
        hideHolidayMenu();
        hideSettingMenu();
        getDefalutValue();
        btnLogin.setEnabled(true);
        setForgetTextColor(false);
    }

    /**
     * @fn     initWidget
     * @brief  initial all widget
     *
     * @param  none
     *
     * @return none
     */
    private void initWidget() {
        edtUserId = (EditText) findViewById(R.id.edt_user);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnForgotPas = (Button) findViewById(R.id.btn_forget_password);
        cbLoginedFlag = (CheckBox) findViewById(R.id.cb_logined_flag);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        // initEvent later sets a click listener on this button, and the framework then marks it
        // clickable again.
        btnLogin.setClickable(false);
        edtUserId.setText("");
        edtPassword.setText("");
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion.setText("Ver " + pi.versionName);
    }

    /**
     * @fn     initEvent
     * @brief  inital all event
     *
     * @param  none
     *
     * @return none
     */
    private void initEvent() {
        // Registering all three views on mClickListener is what routes their clicks into its id
        // comparison.
        btnLogin.setOnClickListener(mClickListener);
        btnForgotPas.setOnClickListener(mClickListener);
        cbLoginedFlag.setOnClickListener(mClickListener);
    }

    /**
     * @fn     getDefalutValue
     * @brief  get the last value from mobile
     *
     * @param  none
     *
     * @return none
     */
    private void getDefalutValue() {
        // Values are reloaded only when the stored flag is the string "1"; any other value clears
        // both fields and unchecks the box.
        String userName = SettingHelper.getUserName(this);
        String password = SettingHelper.getPassword(this);
        String isChecked = SettingHelper.getIsChecked(this);

        LogUtil.trace(Log.VERBOSE, "isChecked = " + isChecked);
        if(isChecked.equals("1")) {
            edtUserId.setText(userName);
            edtPassword.setText(password);
            cbLoginedFlag.setChecked(true);
        }else
        {
            edtUserId.setText("");
            edtPassword.setText("");
            cbLoginedFlag.setChecked(false);
        }

    }

    /**
     * @fn     checkEncryptPassword
     * @brief  check the password whether is encrypted or not
     *
     * @param  none
     *
     * @return none
     */
    private void checkEncryptPassword() {
        // The flag is read before the password so that a password already marked encrypted is not
        // passed through setPassword a second time.
        boolean isPasswordEncrypted
                 = SettingHelper.getIsPasswordAlreadyEncrypt(this);

        // Reads the stored value straight from shared preferences under PASSWORD_KEY, with "" as
        // the default when nothing is stored.
        String password = SettingHelper.getSharedPreferences(this).getString(SettingHelper.PASSWORD_KEY, "");

        if (isPasswordEncrypted) {
            // The password is already encrypted, nothing to do
            return;
        }else{
            // An empty stored password is left untouched.
            if (!TextUtils.isEmpty(password)) {
                // Store the plain password again so it gets encrypted
                SettingHelper.setPassword(this, password);
            }
        }
    }


    /**
     * @fn     setDefaultValue
     * @brief  save the login values of UI items, or clear them if not remembered
     *
     * @param  none
     *
     * @return none
     */
    private void setDefaultValue() {
        // When the box is checked, the name is trimmed and the password filtered like the login
        // values, and the flag is stored as "1"; when unchecked, all three values are cleared and
        // the flag is "0".
        if(cbLoginedFlag.isChecked()){
            String userName = edtUserId.getText().toString().trim();
            String password = removeNonAlphanumericChars(edtPassword.getText().toString());

            SettingHelper.setUserName(this, userName);
            SettingHelper.setPassword(this, password);
            SettingHelper.setIsChecked(this, "1");
        }else {
            SettingHelper.setUserName(this,"");
            SettingHelper.setPassword(this,"");
            SettingHelper.setIsChecked(this,"0");
        }


    }

    /**
     * @fn     sendRetryTimeMessage
     * @brief  send retry message to handler
     *
     * @param  none
     *
     * @return none
     */
    private void sendRetryTimeMessage() {
        try{
            // A non-null builder means a dialog is already showing, so a second failure in the
            // meantime shows no second dialog.
            if(retryTimeBuilder == null) {
                retryTimeBuilder =
                        new AlertDialog.Builder(currentActivity);
                retryTimeBuilder.setTitle(R.string.error);
                retryTimeBuilder.setMessage(R.string.msg_network);
                retryTimeBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the builder before retrying lets the next failed attempt show a
                        // new dialog.
                        retryTimeBuilder = null;
                        getNtpTime();
                    }
                });

                // Exiting clears the receiver on currentActivity and asks BaseHandler to exit
                // through MSG_EXIT.
                retryTimeBuilder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentActivity.setReceiver(null);
                        retryTimeBuilder = null;
                        BaseHandler.sendEmptyMessage(MSG_EXIT);
                    }
                });
                retryTimeBuilder.show();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * @fn     setForgetTextColor
     * @brief  set forget password text color
     *
     * @param  -boolean
     *            - flag
     *
     * @return none
     */
    private void setForgetTextColor(boolean flag) {
        // Both colours are read from resources each call; true is used when the forgot-password
        // button is clicked, false in onStart.
        int white_color = getResources().getColor(R.color.it_white);
        int green_color = getResources().getColor(R.color.it_green);
        if (flag) {
            btnForgotPas.setTextColor(green_color);
        } else {
            btnForgotPas.setTextColor(white_color);
        }
    }

    /**
     * keep only the letters and digits of a string
     *
     * @param     str
     *
     * @return the filtered string, or null if str is null
     */
    private String removeNonAlphanumericChars(String str){
        // Copies letters and digits, including non-Latin ones that Character.isLetterOrDigit
        // accepts, into a buffer as long as the input.
        if (str==null)return null;
        char [] result = new char[str.length()];

        for (int i=0,j=0;i<str.length();i++){
            //判断给该字符是否是字母或数字
            if(Character.isLetterOrDigit(str.charAt(i))){
                result[j++] = str.charAt(i);
            }
        }
        return  String.valueOf(result).trim();
    }

}
