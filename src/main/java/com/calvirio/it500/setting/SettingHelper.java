/*
 * Reads and writes login settings in the private preference file "system": the user name, the
 * password, a checked flag, and a flag saying whether the password is stored encrypted. The
 * password goes through AlgorithmHelper on both write and read. The phone unique id is passed as
 * both the second and third argument each time, so reading back depends on the same id. Each
 * setter writes with commit(), which blocks until the write is finished.
 */
package com.calvirio.it500.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvirio.it500.utils.AlgorithmHelper;
import com.calvirio.it500.utils.MyUtils;

/**
 * 
 * SettingHelper.java Function: simplify the access to Setting preference
 */
public class SettingHelper {

	/**
	 * Boolean key that setPassword sets to true right after it stores the encrypted value; it
	 * defaults to false when never written.
	 */
	private static final String PASSWORD_ALREADY_ENCRYPT = "password_already_encrypt";
	private static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	private static final String CHECKED_KEY = "checked";

	

	private static final String DEFALUT_USERNAME = "";
	private static final String DEFALUT_PASSWORD = "";
	private static final String DEFALUT_CHECKED = "";

	/**
	 * All keys share this one file, which getSharedPreferences opens again on every call.
	 */
	private static final String SETTINGS_SHARED_PREFERENCES = "system";



	public static String getUserName(Context context) {
		return getSharedPreferences(context).getString(USERNAME_KEY,
				DEFALUT_USERNAME);
	}

	public static void setUserName(Context context, String username) {
		getSharedPreferences(context).edit().putString(USERNAME_KEY, username)
				.commit();
	}

	/**
	 * get password of user, the password is from local
	 * 
	 * @param context
	 * @return
	 */
	public static String getPassword(Context context) {
		// Uses the same id, in the same two argument slots, as setPassword does when storing.
		String phonePassword = MyUtils.getPhoneUniqueId(context);
		// When no password was ever saved, the empty default is what gets handed to
		// localDecryption.
		String password = getSharedPreferences(context).getString(PASSWORD_KEY,
			DEFALUT_PASSWORD);
		return AlgorithmHelper.localDecryption(password, phonePassword,
				phonePassword);
	}

	/**
	 * save password to local
	 * 
	 * @param context
	 * @param password
	 */
	public static void setPassword(Context context, String password) {
		String phonePassword = MyUtils.getPhoneUniqueId(context);
		String encryptePassword = AlgorithmHelper.localEntrypted(password,
				phonePassword, phonePassword);
		getSharedPreferences(context).edit()
				.putString(PASSWORD_KEY, encryptePassword).commit();
		// The flag is written in a separate commit, only after the password commit has returned.
		SettingHelper.setIsPasswordAlreadyEncrypt(context, true);
	}

	/**
	 * MODE_PRIVATE limits the file to this app's own user id.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	public static String getIsChecked(Context context) {
		return getSharedPreferences(context).getString(CHECKED_KEY,
				DEFALUT_CHECKED);
	}

	public static void setIsChecked(Context context, String isChecked) {
		getSharedPreferences(context).edit()
				.putString(CHECKED_KEY, isChecked).commit();
	}

	public static boolean getIsPasswordAlreadyEncrypt(Context context) {
		return getSharedPreferences(context).getBoolean(
				PASSWORD_ALREADY_ENCRYPT, false);
	}

	/**
	 * isPasswordAlreadyCypt
	 * 
	 * true represent the password is stored as cypt, false represent the
	 * password is stored as plain text;
	 * 
	 * @param context
	 * @param isCypt
	 */
	public static void setIsPasswordAlreadyEncrypt(Context context,
			boolean isCypt) {
		getSharedPreferences(context).edit()
				.putBoolean(PASSWORD_ALREADY_ENCRYPT, isCypt).commit();
	}

}
