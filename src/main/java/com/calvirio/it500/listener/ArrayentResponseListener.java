/*
 * Callback pair for a server command: parsed result table, or fault message and code.
 */
package com.calvirio.it500.listener;

import java.util.Hashtable;

public interface ArrayentResponseListener {

	public void onSuccess(String command, Hashtable<String, Object> vector);
	public void onRequestFault(String responseMessage, String command, String faultCode);

}
