/*
 * Sends each message to the Android log under the given tag, Thermostat by default, then appends a
 * dated line to log.txt, opening and closing the file on every call.
 */
package com.calvirio.it500.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Writes each trace to the Android log and appends it to log.txt in Config.LOG_DIR.
 */
public class LogUtil {
	private static final String TAG = "Thermostat";

	public static void trace(int level, String msg) {
		trace(level, TAG, msg);
	}

	public static void trace(int level, String tag, String msg) {
		// String.valueOf turns a null message into the text null.
		Log.println(level, tag, String.valueOf(msg));
		try {
			File dir = new File(Config.LOG_DIR);
			// mkdirs leaves an existing directory as it is, so calling it on every trace costs
			// little.
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			writer.write(new Date() + " " + tag + ": " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			// A failed file write goes only to the Android log, so trace never throws IOException
			// to callers.
			Log.e(TAG, "log file: " + e.getMessage());
		}
	}
}
