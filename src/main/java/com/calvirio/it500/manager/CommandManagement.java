/*
 * Builds request URLs for the Arrayent web service and turns its XML replies into Hashtables for
 * an ArrayentResponseListener. getResponse parses a reply with dom4j and picks a parser by the
 * root element's name. It then calls onRequestFault if the resulting table holds errorCode, and
 * onSuccess otherwise. The value getters read DeviceValue entries from the static
 * DeviceListActivity.deviceValueList or from a passed table, and getSpecialValue can override what
 * they return.
 */
package com.calvirio.it500.manager;

import android.net.Uri;
import android.util.Log;

import com.calvirio.it500.activity.BaseActivity;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.constant.HolidayConstant;
import com.calvirio.it500.database.Device;
import com.calvirio.it500.database.DeviceValue;
import com.calvirio.it500.listener.ArrayentAttrListener;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.Msg.ATR;
import com.calvirio.it500.manager.Msg.CMD;
import com.calvirio.it500.ntp.NtpClient;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CommandManagement {
	/**
	 * Read once at class load from the thermostat.webserver system property, falling back to the
	 * built-in address; command names are appended straight after it.
	 */
	public static final String WEBSERVER = System.getProperty("thermostat.webserver", "https://sal-emea-p01-api.arrayent.com/zdk/services/zamapi/");
	
	/**
	 * Values are encoded with Uri.encode and the trailing '&' is dropped; Hashtable fixes no key
	 * order. Example: getDeviceList with {secToken=a b} gives WEBSERVER +
	 * "getDeviceList?secToken=a%20b". A null or empty table leaves the URL ending in '?'.
	 */
	public static String getRequestURL(String cmd,
			Hashtable<String, Object> hTable) {
		StringBuilder uri = new StringBuilder();
		uri.append(WEBSERVER);
		uri.append(cmd);
		uri.append("?");

		if (hTable != null) {
			Set<String> sets = hTable.keySet();
			for (String key : sets) {
				uri.append(key);
				uri.append("=");
				uri.append(Uri.encode(hTable.get(key) + ""));
				uri.append("&");
			}
			
			if (uri.charAt(uri.length() - 1) == '&') {
				uri.deleteCharAt(uri.length() - 1);
			}
		}

		LogUtil.trace(Log.VERBOSE, "uri = " + uri.toString());
		return uri.toString();
	}
	
	/**
	 * Unlike the other overload, hTable values are appended unencoded. Event entries follow as
	 * numbered nameN/valueN pairs, each pair led by '&'.
	 */
	public static String getRequestURL(String cmd,
			Hashtable<String, Object> hTable,
			Hashtable<String, Object> eventTable) {
		StringBuilder uri = new StringBuilder();
		uri.append(WEBSERVER);
		uri.append(cmd);
		uri.append("?");

		if (hTable != null) {
			Set<String> sets = hTable.keySet();
			for (String key : sets) {
				uri.append(key);
				uri.append("=");
				uri.append(hTable.get(key) + "");
				uri.append("&");
			}
			
			if (uri.charAt(uri.length() - 1) == '&') {
				uri.deleteCharAt(uri.length() - 1);
			}
		}
		
		if (eventTable != null) {
			Set<String> sets = eventTable.keySet();
			String []tableArray = sets.toArray(new String[0]);
			// Sorting fixes the numbering: {A85=200, A84=190} gives
			// &name1=A84&value1=190&name2=A85&value2=200.
			Arrays.sort(tableArray);
			
			int i = 1;
			for (String key : tableArray) {
				uri.append("&");
				uri.append("name" + i);
				uri.append("=");
				uri.append(key);
				uri.append("&");
				
				uri.append("value" + i);
				uri.append("=");
				uri.append(eventTable.get(key));
				System.out.println(key + " : " + eventTable.get(key));
				i ++;
			}
		}

		// Done last so that spaces in both parts become %20; no other character is escaped in this
		// overload.
		uri = new StringBuilder(uri.toString().replace(" ", "%20"));
		LogUtil.trace(Log.VERBOSE, "uri = " + uri.toString());
		return uri.toString();
	}

	/**
	 * Reports a failure outside XML parsing, such as an HTTP status, through the same
	 * onRequestFault callback that getResponse uses; a null listener drops it.
	 */
	public static void getErrorResponse(String msgName, String errorCode,
			String errorMsg, ArrayentResponseListener listener) {
		if (listener != null) {
			listener.onRequestFault(msgName, errorCode, errorMsg);
		}
	}
	
	/**
	 * Dispatches on the root element name, matched case-insensitively against the command name
	 * plus "Response", e.g. getDeviceListResponse. A reply that does not parse is printed and
	 * reported as a fault with no error code.
	 */
	public static void getResponse(String msgName, String devId, String response,
			ArrayentResponseListener listener) {
		
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			// external entities resolve to nothing
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// Only DocumentException is caught below; runtime exceptions from parsers that do not
			// catch their own, or from the listener callbacks, reach the caller.
			doc = reader.read(new StringReader(response));
			Element sysMsgElm = doc.getRootElement();
			String responseName = sysMsgElm.getName();
			if (responseName.equalsIgnoreCase(CMD.getDeviceList.toString()
					+ "Response")) {
				hTable = paserMsgGetDeviceList(sysMsgElm);
			} else if (responseName
					.equalsIgnoreCase(CMD.getDeviceValueList.toString()
							+ "Response")) {
				hTable = parseMsgGetDeviceValueList(sysMsgElm);
			} else if (responseName
					.equalsIgnoreCase(CMD.getDeviceAttributesWithValues
							.toString() + "Response")) {
				
				hTable = parseMsgGetDeviceAttributesWithValues(sysMsgElm, devId);
			} else if (responseName.equalsIgnoreCase(CMD.getDevicePresenceInfo
					.toString() + "Response")) {
				
				hTable = parseGetPresenceInfo(sysMsgElm, devId);
				
			} else if (responseName.equalsIgnoreCase(CMD.getUserValueList.toString() + "Response")) {
				
				hTable = paserMsgGetUserValueList(sysMsgElm);
			} else {

				// Fallback for other replies: direct children become name -> text and empty ones
				// are skipped, so <xResponse><a>1</a><b/></xResponse> gives {a=1}.
				for (Element element : (List<Element>) sysMsgElm.elements()) {
					String name = element.getName();
					String text = element.getText();
					if (name != null && !name.equals("") && text != null
							&& !text.equals("")) {
						hTable.put(name, text);
					}
				}
			}

			// Applies to every branch's table; errorMsg is null when that key is absent.
			if (hTable.containsKey("errorCode")) {
				String errorCode = (String) hTable.get("errorCode");
				String errorMsg = (String) hTable.get("errorMsg");
				if (listener != null) {
					listener.onRequestFault(msgName, errorCode, errorMsg);
				}
			} else {
				if (listener != null) {
					listener.onSuccess(msgName, hTable);
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onRequestFault(msgName, null, e.getMessage());
			}
		}
	}

	/**
	 * Calls onSuccess with the raw value, or onError when the shared map is null, empty or lacks
	 * the key; getSpecialValue is not applied here. Any exception, such as from a null listener,
	 * is only printed and no callback fires.
	 */
	public static void getValueFromDevValueList(String msgName,
			ArrayentAttrListener listener) {
		try {
			Hashtable<String, Object> hm = (Hashtable<String, Object>) DeviceListActivity.deviceValueList;
			if (hm != null && hm.size() > 0) {
				if (hm.containsKey(msgName)) {
					DeviceValue dv = (DeviceValue) hm.get(msgName);
					String value = dv.getValue();
					listener.onSuccess(msgName, value);
				} else {
					listener.onError(msgName);
				}
			} else {
				listener.onError(msgName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns an override, or null for none. The z1/z2 running modes read "0" while the esstatus
	 * entry holds "1", and the z1/z2 options read "1" while the holiday flag is 1. Example: with
	 * S01 -> "1" in hm, asking for A88 gives "0" whatever A88 holds.
	 */
	private static String getSpecialValue(String msgName, Hashtable<String, Object> hm) {
		
		if (msgName.equals(ATR.z1runningmode.toString()) ||
				msgName.equals(ATR.z2runningmode.toString())) {
			
			String esMsgName = ATR.esstatus.toString();
			if (hm.containsKey(esMsgName)) {
				
				DeviceValue esDv = (DeviceValue) hm.get(esMsgName);
				if (esDv.getValue().equals("1")) {
					
					return "0";
				}
			}
		} else if (msgName.equals(ATR.z2option.toString()) ||
				msgName.equals(ATR.z1option.toString())) {
			if (HolidayConstant.getHolidayFlag() == 1) {
				return "1";
			}
		}
		return null;
	}
	
	/**
	 * The override applies only when the attribute itself is present; a null or empty map, a
	 * missing key or any exception all give an empty string.
	 */
	public static String getValueFromDevValueList(String msgName) {
		try {
			Hashtable<String, Object> hm = (Hashtable<String, Object>) DeviceListActivity.deviceValueList;
			if (hm != null && hm.size() > 0) {
				if (hm.containsKey(msgName)) {
					DeviceValue dv = (DeviceValue) hm.get(msgName);
					String value = getSpecialValue(msgName, hm);
					if (value != null) {
						return value;
					}
					
					return dv.getValue();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * devId must be non-null, because Hashtable rejects null values and the NullPointerException
	 * is not caught here. It replaces any child named devId.
	 */
	private static Hashtable<String, Object> parseGetPresenceInfo(Element sysMsgElm, String devId) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		for (Element element : (List<Element>) sysMsgElm.elements()) {
			String name = element.getName();
			String text = element.getText();
			if (name != null && !name.equals("") && text != null
					&& !text.equals("")) {
				hTable.put(name, text);
			}
		}
		
		hTable.put(ATR.devId.toString(), devId);
		return hTable;
	}
	
	/**
	 * Numbers only children whose typeId is "1", so typeIds 1, 2, 1 give device0 and device1. A
	 * child without a typeId element makes the equals call throw.
	 */
	private static Hashtable<String, Object> paserMsgGetDeviceList(Element sysMsgElm) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		int i = 0;
		for (Element element : (List<Element>) sysMsgElm.elements()) {
			
			String typeId = element.elementText(ATR.typeId.toString());
			if (typeId.equals("1")) {
				String name = "device" + i;
				i++;
				String devId = element.elementText(ATR.devId.toString());
				String devName = element.elementText(ATR.devName.toString());
				hTable.put(name, new Device(devId, devName, typeId));
			}
		}
		return hTable;
	}

	/**
	 * A child with a name but no value child puts null into the Hashtable, which throws out of
	 * getResponse.
	 */
	private static Hashtable<String, Object> paserMsgGetUserValueList(Element sysMsgElm) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		for (Element element : (List<Element>) sysMsgElm.elements()) {
			String name = element.elementText(ATR.name.toString());
			if (name != null) {
				String value = element.elementText(ATR.value.toString());
				hTable.put(name, value);
			}
		}
		return hTable;
	}
	
	/**
	 * Values are URL-decoded as UTF-8, so "a%20b" and "a+b" both become "a b"; children without a
	 * name are skipped.
	 */
	private static Hashtable<String, Object> parseMsgGetDeviceValueList(Element sysMsgElm) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		try {
			for (Element element : (List<Element>) sysMsgElm.elements()) {
				String name = element.elementText(ATR.name.toString());
				String value = element.elementText(ATR.value.toString());
				if (value != null) {
					value = URLDecoder.decode(value, "UTF-8");
				}

				String updTime = element.elementText(ATR.updTime.toString());
				if (name != null) {
					hTable.put(name, new DeviceValue(name, value, updTime));
				}
			}
			
			// Called only on the finished table. If either call throws, or decoding fails earlier,
			// the exception is printed and the partly filled table is still returned.
			NtpClient.setSystemTime(hTable);
			BaseActivity.currentActivity.setIsZone1Only(hTable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hTable;
	}
	
	/**
	 * Same as the single-argument getValueFromDevValueList but on the given table, which
	 * getSpecialValue's esstatus check also reads.
	 */
	public static String getValue(String msgName, Hashtable<String, Object> hm) {
		try {
			if (hm != null && hm.size() > 0) {
				if (hm.containsKey(msgName)) {
					DeviceValue dv = (DeviceValue) hm.get(msgName);
					String value = getSpecialValue(msgName, hm);
					if (value != null) {
						return value;
					}
					
					return dv.getValue();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns {devId -> {name -> DeviceValue}}. Each value comes from attrValue when global is
	 * "true" in any case, from value for any other global text, and stays empty when global is
	 * missing.
	 */
	private static Hashtable<String, Object> parseMsgGetDeviceAttributesWithValues(Element sysMsgElm, String devId) {
		
		Hashtable<String, Object> hTableSum = new Hashtable<String, Object>();
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		try {
			for (Element element : (List<Element>) sysMsgElm.elements()) {
				String global = element.elementText(ATR.global.toString());
						
				String name = element.elementText(ATR.name.toString());
				
				String value = "";
				if (global != null) {
					if (global.equalsIgnoreCase("true")) {
						value = element.elementText(ATR.attrValue.toString());
					} else {
						value = element.elementText(ATR.value.toString());
					}
				}
				
				if (value != null) {
					value = URLDecoder.decode(value, "UTF-8");
				}
				String updTime = element.elementText(ATR.updTime.toString());
				if (name != null) {
					hTable.put(name, new DeviceValue(name, value, updTime));
				}
			}
			
			// Added only after the loop, so a null devId or an exception part way through leaves
			// the outer table empty.
			if (devId != null) {
				hTableSum.put(devId, hTable);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hTableSum;
	}
}
