/*
 * Lazily creates one shared executor with a fixed pool of MAX_CONNECT threads for running
 * requests.
 */
package com.calvirio.it500.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendThreadManager {
	/**
	 * Read only when a manager is constructed; changing it later does not resize an existing pool.
	 */
	public static int MAX_CONNECT = 50;
	private static SendThreadManager instance = null;
	private ExecutorService poolRequest = null;

	public SendThreadManager() {
		poolRequest = Executors.newFixedThreadPool(MAX_CONNECT);
	}

	public static SendThreadManager getInstance() {
		if (instance == null) {
			instance = new SendThreadManager();
		}
		return instance;
	}

	public ExecutorService getThreadPool() {
		return poolRequest;
	}
}
