package com.calvirio.it500;

import android.app.Application;

import com.calvirio.it500.log.GlobalExceptionHandler;

/**
 * Registers the handler that logs uncaught exceptions.
 */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
	}
}
