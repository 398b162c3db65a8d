/*
 * Builds HTTP GET requests for a remote portal and queues each one on a shared thread pool as a
 * SendThread, which carries the command name and the caller's listener. Most methods fill a
 * Hashtable with the security token and user or device ids read from static Msg fields at call
 * time, so those must already be set, and then go through sendCommand. sendCommand turns the table
 * into a URL through CommandManagement and sends nothing while isScreenOn is false. Each request
 * method catches and prints any exception, so a failure while building or queueing reaches neither
 * the caller nor the listener.
 */
package com.calvirio.it500.manager;

import android.util.Log;

import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ArrayentMsgManager {

	/**
	 * Timeouts are in milliseconds: 180000 ms is three minutes for both the connection and the
	 * socket read of the default client.
	 */
	public static final int REQUEST_TIMEOUT = 180000;
	public static final int SO_TIMEOUT = 180000;
	/**
	 * 10000 ms is ten seconds, used by getHttpClient3, which in this class serves only
	 * startOTATrigger.
	 */
	public static final int REQUEST_TIMEOUT3 = 10000;
	public static final int SO_TIMEOUT3 = 10000;

	/**
	 * This gate is checked by sendCommand and by the three methods that build their own request;
	 * while it is false, those calls return without sending and without calling the listener.
	 */
	public static boolean isScreenOn = true;

	/**
	 * The base URL is taken from the thermostat.portal system property when it is set, otherwise
	 * from the built-in default; it is read once when the class loads.
	 */
	public static final String PORTAL = System.getProperty("thermostat.portal", "https://hvac-portal.example");

	/**
	 * Each call creates a new client with its own connection manager, so requests share no pooled
	 * connections.
	 */
	public static DefaultHttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		return new DefaultHttpClient(httpParams);
	}
	
	public static DefaultHttpClient getHttpClient3() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				REQUEST_TIMEOUT3);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT3);
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * 重试机制
	 */
	public static void sendRetryMessage() {
		try {
			// Queues a SendThread built with no arguments; no request, command name or listener is
			// passed from here.
			SendThread s = new SendThread();
			SendThreadManager.getInstance().getThreadPool().execute(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param emailAddress 邮箱地址
	 */
	public static void chagePassword(String emailAddress) {
		try {
			String email = emailAddress != null ? URLEncoder.encode(emailAddress, "UTF-8") : null;
			String uri = PORTAL + "/public/reset.php?remoteApp=" + email;
			HttpGet request = new HttpGet(uri);
			
			// There is no command name and no listener here, so no caller code receives the result
			// of the reset request.
			SendThread s = new SendThread(null, getHttpClient(), request, null);
			SendThreadManager.getInstance().getThreadPool().execute(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 启动OTA
	 * 
	 * @param devId
	 */
	public static void startOTATrigger(String devId) {
		try {
			// The token and device id go into the query string as given, without any encoding
			// step.
			String uri = PORTAL + "/ota_iphone/trigger.php?secToken=" + Msg.securityToken +"&devId=" + devId;
			HttpGet request = new HttpGet(uri);
			
			// This request uses the ten-second client, so a slow portal makes this trigger fail
			// much sooner than the three-minute requests.
			SendThread s = new SendThread(null, getHttpClient3(), request, null);
			SendThreadManager.getInstance().getThreadPool().execute(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登陆
	 * 
	 * @param hTable
	 * @param listener
	 */

	public static void loginCustomer(Hashtable<String, Object> hTable,
			ArrayentResponseListener listener) {
		try {
			// The caller's table is used as given; unlike the other commands, nothing from Msg is
			// added to it.
			String uri = CommandManagement.getRequestURL(
					Msg.CMD.userLogin.toString(), hTable);
			System.out.println("login uri = " + uri);
			HttpGet request = new HttpGet(uri);

			SendThread s = new SendThread(Msg.CMD.userLogin.toString(),
					getHttpClient(), request, listener);
			SendThreadManager.getInstance().getThreadPool().execute(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 */
	public static void getUserValueList(ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			// This command is keyed by user name, whereas setUserAttribute and getDeviceList send
			// userId.
			hTable.put(Msg.ATR.userName.toString(), Msg.userName);
			String cmdName = Msg.CMD.getUserValueList.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 * @param name
	 *            属性名字
	 * @param value
	 *            值
	 */
	public static void setUserAttribute(ArrayentResponseListener listener,
			String name, String value) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.userId.toString(), Msg.userId);
			hTable.put(Msg.ATR.name.toString(), name);
			hTable.put(Msg.ATR.value.toString(), value);
			String cmdName = Msg.CMD.setUserAttribute.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 */
	public static void getDeviceList(ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.userId.toString(), Msg.userId);
			String cmdName = Msg.CMD.getDeviceList.toString();
			// Logs the gate value before sendCommand, which drops the request when the gate is
			// false.
			LogUtil.trace(Log.VERBOSE, "-------------------->> isScreenOn = "
					+ isScreenOn);
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 * @param devId
	 */
	public static void getDevicePresenceInfo(ArrayentResponseListener listener,
			String devId) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.devId.toString(), devId);
			// The check is repeated here because this method uses the five-argument SendThread
			// constructor, which also carries devId, so it cannot go through sendCommand.
			if (isScreenOn) {
				String cmdName = Msg.CMD.getDevicePresenceInfo.toString();
				String uri = CommandManagement.getRequestURL(Msg.CMD.getDevicePresenceInfo.toString(), hTable);
				HttpGet request = new HttpGet(uri);
				
				SendThread s = new SendThread(cmdName, devId, getHttpClient(), request, listener);
				SendThreadManager.getInstance().getThreadPool().execute(s);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 * @param devId
	 * @param deviceTypeId
	 */
	public static void getDeviceAttributesWithValues(
			ArrayentResponseListener listener, String devId,
			String deviceTypeId) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.devId.toString(), devId);
			hTable.put(Msg.ATR.deviceTypeId.toString(), deviceTypeId);
			// This takes the same devId-carrying path as getDevicePresenceInfo, with deviceTypeId
			// added to the query.
			if (isScreenOn) {
				String cmd = Msg.CMD.getDeviceAttributesWithValues
						.toString();
				String uri = CommandManagement.getRequestURL(cmd, hTable);
				HttpGet request = new HttpGet(uri);
				
				SendThread s = new SendThread(cmd, devId, getHttpClient(), request,listener);
				SendThreadManager.getInstance().getThreadPool().execute(s);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param listener
	 * @param devId
	 */
	public static void getDeviceValueList(
			ArrayentResponseListener listener, String devId) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			// This command uses the deviceId key rather than devId, plus a fixed type of 2 stored
			// as an Integer; CommandManagement decides how that value is written into the URL.
			hTable.put(Msg.ATR.deviceId.toString(), devId);
			hTable.put(Msg.ATR.type.toString(), 2);
			String cmdName = Msg.CMD.getDeviceValueList.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param name
	 * @param listener
	 */
	public static void getDeviceAttribute(String name,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			// The request targets the current device in Msg.devId, not a device passed as an
			// argument.
			hTable.put(Msg.ATR.devId.toString(), Msg.devId);
			hTable.put(Msg.ATR.name.toString(), name);
			String cmdName = Msg.CMD.getDeviceAttribute.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            值
	 * @param listener
	 */
	public static void setDeviceAttribute(String name, String value,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			// As with getDeviceAttribute, the write goes to the current Msg.devId.
			hTable.put(Msg.ATR.devId.toString(), Msg.devId);

			hTable.put(Msg.ATR.name.toString(), name);
			hTable.put(Msg.ATR.value.toString(), value);
			String cmdName = Msg.CMD.setDeviceAttribute.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param msgName
	 * @param attributes
	 * @param listener
	 */
	public static void setMultiDeviceAttributes2(String msgName,
			Hashtable<String, Object> attributes,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.devId.toString(), Msg.devId);
			if (isScreenOn) {
				// The attributes are passed to getRequestURL separately from the token table. The
				// SendThread is labelled with msgName instead of the setMultiDeviceAttributes2
				// command name.
				String uri = CommandManagement.getRequestURL(
						Msg.CMD.setMultiDeviceAttributes2.toString(), hTable,
						attributes);
				HttpGet request = new HttpGet(uri);
				
				SendThread s = new SendThread(msgName, getHttpClient(), request,
						listener);
				SendThreadManager.getInstance().getThreadPool().execute(s);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param name
	 * @param password
	 * @param listener
	 */
	public static void deviceAuth(String name, String password,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			// Both values are trimmed, so a null name or password throws NullPointerException,
			// which the catch below prints, and nothing is sent.
			hTable.put(Msg.ATR.name.toString(), name.trim());
			hTable.put(Msg.ATR.password.toString(), password.trim());
			String cmdName = Msg.CMD.deviceAuth.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param deviceName
	 * @param typeName
	 * @param listener
	 */
	public static void addDeviceToUser(String deviceName, String typeName,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.userId.toString(), Msg.userId);
			// The device added is the current Msg.devId, sent under the deviceId key together with
			// the user's id.
			hTable.put(Msg.ATR.deviceId.toString(), Msg.devId);
			hTable.put(Msg.ATR.deviceName.toString(), deviceName);
			hTable.put(Msg.ATR.typeName.toString(), typeName);
			String cmdName = Msg.CMD.addDeviceToUser.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param deviceId
	 * @param listener
	 */
	public static void removeDeviceFromUser(String deviceId,
			ArrayentResponseListener listener) {
		try {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			hTable.put(Msg.ATR.secToken.toString(), Msg.securityToken);
			hTable.put(Msg.ATR.userId.toString(), Msg.userId);
			// This removes the deviceId given by the caller, not Msg.devId.
			hTable.put(Msg.ATR.deviceId.toString(), deviceId);
			String cmdName = Msg.CMD.removeDeviceFromUser.toString();
			sendCommand(cmdName, hTable, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared path for commands that need only a name and a parameter table: it builds the URL,
	 * wraps it in a GET on a new three-minute client and queues it on the pool. When isScreenOn is
	 * false it returns without doing any of this.
	 */
	private static void sendCommand(String cmdName,
			Hashtable<String, Object> hTable, ArrayentResponseListener listener) {
		try {
			if (isScreenOn) {
				String uri = CommandManagement.getRequestURL(cmdName, hTable);
				HttpGet request = new HttpGet(uri);
				
				SendThread s = new SendThread(cmdName, getHttpClient(),
						request, listener);
				SendThreadManager.getInstance().getThreadPool().execute(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
