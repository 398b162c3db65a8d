package com.calvirio.it500.log;

import android.app.Application;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "GlobalExceptionHandler";
	private Application mApplication;

	public GlobalExceptionHandler(Application application) {
		mApplication = application;
	}

	/**
	 * Only logs the stack trace; no previous handler is chained, so default crash handling does
	 * not run here.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ByteArrayOutputStream bos = null;
		PrintStream printStream = null;
		try {
			bos = new ByteArrayOutputStream();
			printStream = new PrintStream(bos);
			ex.printStackTrace(printStream);
			byte[] data = bos.toByteArray();
			// Both PrintStream and String use the platform default charset, so the text
			// round-trips.
			String info =  new String(data);
			LogUtil.trace(Log.ERROR, TAG, info);
		} catch (Exception e) {
			LogUtil.trace(Log.ERROR, TAG, e.getMessage());
		} finally {
			try {
				if (printStream != null) {
					printStream.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
			}

		}
	}

}
