/*
 * Reports the default locale's language and builds a 16-character device identifier.
 * getPhoneUniqueId takes the first non-empty value from four sources in order: the Android ID, the
 * TelephonyManager subscriber ID, Build.SERIAL, and a hashed pseudo ID. It passes that value to
 * getStringOfSpecifiedLength, which pads it with '0' or cuts it to 16 characters. If all four are
 * empty, the result is sixteen zeros.
 */
package com.calvirio.it500.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

public class MyUtils {
	
	/**
	 * 获取当前语言环境
	 * 
	 * @return language code, e.g. "en"
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * 获取手机唯一ID
	 * @param context Context
	 * @return uniqueId
	 */
	public static String getPhoneUniqueId(Context context) {
		String uniqueId = null;
		String systemAndroidId = getSystemAndroidId(context);
		String imei = getIMEI(context);
		String serialNumber = Build.SERIAL;
		String uniquePsuedoID = getUniquePsuedoID();
		if (!TextUtils.isEmpty(systemAndroidId)) {
			// A 16-character Android ID is returned unchanged, and "abc" becomes
			// "abc0000000000000".
			uniqueId = getStringOfSpecifiedLength(systemAndroidId, 16, '0');
		} else if (!TextUtils.isEmpty(imei)) {
			uniqueId = getStringOfSpecifiedLength(imei, 16, '0');
		} else if (!TextUtils.isEmpty(serialNumber)) {
			uniqueId = getStringOfSpecifiedLength(serialNumber, 16, '0');
		} else if (!TextUtils.isEmpty(uniquePsuedoID)) {
			uniqueId = getStringOfSpecifiedLength(uniquePsuedoID, 16, '0');
		} else {
			uniqueId = "0000000000000000";
		}
		return uniqueId;
	}
	
	// 获取Android ID
	public static String getSystemAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	public static String getIMEI(Context activity) {
		String imeiId = "";
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here, such as a missing phone permission or a null service, leaves the
			// empty string, so the caller moves on to the next source.
			imeiId = tm.getSubscriberId();
		} catch (Exception e) {
			
		}
		return imeiId;
	}
	
	public static String getUniquePsuedoID() {
		// 由设备硬件信息长度拼出的伪ID
		String androidId = "35" + (Build.BOARD.length() % 10) 
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) 
				+ (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) 
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
		
		String serial = null;
		String uniquePsuedoID = null;
		try {
			serial = Build.class.getField("SERIAL").get(null).toString();
			// The two int hash codes are widened into the high and low 64-bit halves of the UUID.
			uniquePsuedoID = new UUID(androidId.hashCode(), serial.hashCode()).toString();
		} catch (Exception e) {
			// 取不到序列号时使用固定值
			serial = "serial";
			uniquePsuedoID = new UUID(androidId.hashCode(), serial.hashCode()).toString();
		}
		
		return uniquePsuedoID;
	}
	
	/**
	 * Converts String to String of specified length. fill 'char' new chars if
	 * needed. cuts string if needed
	 * 
	 * @param s
	 *            - initial string
	 * @param n
	 *            - length of the result string
	 * @param c
	 *            - char, which fills string
	 * @return - result string
	 */
	public static String getStringOfSpecifiedLength(String s, int n, char c) {
		if (s == null) {
			return null;
		}
		// Each recursive call appends one fill character, so "abc" reaches length 16 after 13
		// calls.
		if (s.length() == n) {
			return s;
		} else if (s.length() > n) {
			return s.substring(0, n);
		} else {
			s = s + c;
			return getStringOfSpecifiedLength(s, n, c);
		}
	}
}
