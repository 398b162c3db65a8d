/*
 * Runs one HTTP GET on the calling thread and hands a 200 body to CommandManagement.getResponse.
 * Every other outcome is posted as a message on the current activity's BaseHandler, and non-200
 * statuses also go to the listener. A failed I/O call parks the request in the MessageConstant
 * slots, and the no-argument constructor reads those slots back, so a retry is a new SendThread()
 * created after the failure. Every handler message needs BaseActivity.currentActivity to be set.
 */
package com.calvirio.it500.manager;

import android.os.Message;
import android.util.Log;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.constant.MessageConstant;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.Msg.CMD;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class SendThread implements Runnable {
	private String msgName = null;
	private String devId = null;
	private ArrayentResponseListener listener = null;
	private HttpClient httpClient = null;
	private HttpGet request = null;
	
	/**
	 * Rebuilds the last request parked by showRetryDialog, including its listener and device id.
	 */
	public SendThread() {
		msgName = MessageConstant.msgName;
		devId = MessageConstant.devId;
		httpClient = MessageConstant.httpClient;
		request = MessageConstant.request;
		listener = MessageConstant.listener;
	}
	
	public SendThread(String msgName, String devId, HttpClient httpClient, HttpGet request, ArrayentResponseListener listener) {
		this.msgName = msgName;
		this.devId = devId;
		this.httpClient = httpClient;
		this.request = request;
		this.listener = listener;
	}
	
	/**
	 * Leaves devId null, and getResponse hands that to the parsers, so a
	 * getDeviceAttributesWithValues reply then yields an empty table.
	 */
	public SendThread(String msgName, HttpClient httpClient, HttpGet request, ArrayentResponseListener listener) {
		this.msgName = msgName;
		this.httpClient = httpClient;
		this.request = request;
		this.listener = listener;
	}
	
	public void sendArrayentMessage() {
		try {
			
			LogUtil.trace(Log.VERBOSE, "Request : = " + request);
			HttpResponse response = httpClient.execute(request);
			
			int returnCode = response.getStatusLine().getStatusCode();
			if (returnCode == 200) {
				// The body is trimmed before parsing, so whitespace ahead of an XML declaration
				// does not make dom4j reject it.
				String result = EntityUtils.toString(response.getEntity())
						.trim();
				LogUtil.trace(Log.VERBOSE, msgName + " : response : " + result);
				CommandManagement.getResponse(msgName, devId, result, listener);
				
			} else {
				String errorMsg = response.getStatusLine().getReasonPhrase();
				// The listener hears of the failure first, with the status code as a string error
				// code, and only then is the UI message posted.
				CommandManagement.getErrorResponse(msgName, returnCode + "",
						errorMsg, listener);
				
				// A 500 on userLogin posts MSG_LOGIN_ERROR. Every other non-200 posts
				// MSG_RETURNCODE_ERROR with the status code in arg1.
				if (msgName != null && returnCode == 500
						&& msgName.equals(CMD.userLogin.toString())) {
					loginError();
				} else {
					returnCodeError(returnCode, errorMsg);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			clientError();
			LogUtil.trace(Log.VERBOSE, "ClientProtocolException = " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			// A timeout posts MSG_TIMEOUT and then still asks for the retry dialog. Other I/O
			// failures only ask for the retry.
			if (e instanceof SocketTimeoutException) {
				timeOut();
			}
			showRetryDialog();
			LogUtil.trace(Log.VERBOSE, "IOException = " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			error();
			LogUtil.trace(Log.VERBOSE, "Exception = " + e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private void debugErrorMessage(String errorMsg) {
		String showMessage = "Debug errorMsg :" + errorMsg;
		Message msg = new Message();
		msg.what = BaseActivity.MSG_DEBUG_ERROR;
		msg.obj = showMessage;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}
	
	/**
	 * Parks this request in the shared MessageConstant slots before posting MSG_RETRY. A later
	 * failure overwrites them, so only the latest failure can be retried. Without msgName nothing
	 * is stored or shown.
	 */
	private void showRetryDialog() {
		if (msgName != null) {
			MessageConstant.devId = devId;
			MessageConstant.httpClient = httpClient;
			MessageConstant.listener = listener;
			MessageConstant.msgName = msgName;
			MessageConstant.request = request;
			
			BaseActivity.currentActivity.BaseHandler.sendEmptyMessage(BaseActivity.MSG_RETRY);
		}
	}
	
	/**
	 * obj carries the command name so the handler can tell which request failed; error, timeOut
	 * and loginError do the same.
	 */
	private void clientError() {
		Message msg = new Message();
		msg.what = BaseActivity.MSG_CLIENT_ERROR;
		msg.obj = msgName;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}

	private void error() {
		Message msg = new Message();
		msg.what = BaseActivity.MSG_EXCEPTION_ERROR;
		msg.obj = msgName;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}

	private void timeOut() {
		Message msg = new Message();
		msg.what = BaseActivity.MSG_TIMEOUT;
		msg.obj = msgName;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}

	@SuppressWarnings("unused")
	private void msgError() {
		Message msg = new Message();
		msg.what = BaseActivity.MSG_ERROR;
		msg.obj = msgName;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}

	/**
	 * arg1 holds the status and obj holds display text; for example, 404 with "Not Found" gives
	 * "return error code :404  return errorMsg :Not Found".
	 */
	private void returnCodeError(int returnCode, String errorMsg) {
		String showMessage = "return error code :" + returnCode + "  " + "return errorMsg :" + errorMsg;
		Message msg = new Message();
		msg.what = BaseActivity.MSG_RETURNCODE_ERROR;
		msg.arg1 = returnCode;
		msg.obj = showMessage;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}
	
	private void loginError() {
		Message msg = new Message();
		msg.what = BaseActivity.MSG_LOGIN_ERROR;
		msg.obj = msgName;
		BaseActivity.currentActivity.BaseHandler.sendMessage(msg);
	}
	
	/**
	 * Posts MSG_SENDBEGIN before the request and MSG_SENDEND after it. sendArrayentMessage
	 * catches every Exception, so the second message follows the first however the request ends.
	 * Both go to whichever activity is current at send time.
	 */
	@Override
	public void run() {
		
		Message bMsg = new Message();
		bMsg.what = BaseActivity.MSG_SENDBEGIN;
		BaseActivity.currentActivity.BaseHandler.sendMessage(bMsg);
		
		sendArrayentMessage();
		
		Message nMsg = new Message();
		nMsg.what = BaseActivity.MSG_SENDEND;
		BaseActivity.currentActivity.BaseHandler.sendMessage(nMsg);
	}
}
