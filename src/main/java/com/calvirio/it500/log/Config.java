/*
 * Storage constants: the external storage root, and a log directory beneath it.
 */
package com.calvirio.it500.log;

import android.os.Environment;

public final class Config {
	/**
	 * 存储路径
	 */
	public static final String STORAGE_PATH = Environment
			.getExternalStorageDirectory().getPath();

	/**
	 * 日志文件路径
	 */
	public static final String LOG_DIR = STORAGE_PATH + "/ntt/logs/";

}
