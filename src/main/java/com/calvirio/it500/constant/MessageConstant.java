/*
 * Public static mutable slots for a message name, device id, response listener, HTTP client and
 * GET request. All start as null.
 */
package com.calvirio.it500.constant;

import com.calvirio.it500.listener.ArrayentResponseListener;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MessageConstant {
	public static String msgName = null;
	public static String devId = null;
	public static ArrayentResponseListener listener = null;
	public static HttpClient httpClient = null;
	public static HttpGet request = null;
}
