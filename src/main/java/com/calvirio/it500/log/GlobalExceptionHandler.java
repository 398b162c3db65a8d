/*
 * Handles uncaught exceptions by writing the throwable's full stack trace to the error log through
 * LogUtil. It then passes the exception on to whichever default handler was installed when this
 * object was constructed.
 */
package com.calvirio.it500.log;

import android.app.Application;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "GlobalExceptionHandler";
	private Application mApplication;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public GlobalExceptionHandler(Application application) {
		mApplication = application;
		// This is captured at construction, so the handler installed at that moment is the one
		// that receives the exception after logging.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Logs the stack trace, then hands the exception to the handler that was in place before, so
	 * the default crash handling still ends the process.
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
			String info =  new String(data);
			LogUtil.trace(Log.ERROR, TAG, info);
		} catch (Exception e) {
			// If building the trace text fails, only that failure's message is logged, and the
			// exception is still forwarded below.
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
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

}
