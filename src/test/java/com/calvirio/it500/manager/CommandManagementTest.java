/*
 * Tests how CommandManagement builds request URLs and parses XML replies. Parsed replies are
 * handed to a listener that copies a success table into success and a fault into fault[0]. JUnit
 * creates a new instance for each test, so these fields start empty every time.
 */
package com.calvirio.it500.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvirio.it500.database.Device;
import com.calvirio.it500.listener.ArrayentResponseListener;

import java.util.Hashtable;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandManagementTest {

	private final Hashtable<String, Object> success = new Hashtable<String, Object>();
	/**
	 * A one-element array lets the anonymous listener store a value in a final field.
	 */
	private final String[] fault = new String[1];
	private final ArrayentResponseListener listener = new ArrayentResponseListener() {
		public void onSuccess(String command, Hashtable<String, Object> table) {
			success.putAll(table);
		}

		public void onRequestFault(String command, String code, String message) {
			fault[0] = code + " " + message;
		}
	};

	@Test
	public void urlsEncodeValuesAndNumberTheAttributesInOrder() {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("name", "a b@c");
		// Values are percent-encoded, so a space becomes %20 and @ becomes %40. A null table still
		// gives the command followed by "?".
		assertEquals(CommandManagement.WEBSERVER + "userLogin?name=a%20b%40c", CommandManagement.getRequestURL("userLogin", table));
		assertEquals(CommandManagement.WEBSERVER + "getDeviceList?", CommandManagement.getRequestURL("getDeviceList", null));

		Hashtable<String, Object> events = new Hashtable<String, Object>();
		events.put("B85", "1");
		events.put("A85", "2 0");
		// The devId table is built from a TreeMap. The event attributes are numbered name1/value1,
		// name2/value2, and the expected URL puts A85 first even though B85 was put in first.
		assertEquals(CommandManagement.WEBSERVER + "setMultiDeviceAttributes2?devId=7&name1=A85&value1=2%200&name2=B85&value2=1",
				CommandManagement.getRequestURL("setMultiDeviceAttributes2", new Hashtable<String, Object>(new TreeMap<String, Object>() {{
					put("devId", "7");
				}}), events));
	}

	@Test
	public void deviceListKeepsThermostatsNumberedWithoutGaps() {
		// Only entries with typeId 1 are kept, and they are numbered device0, device1. Dropping 12
		// leaves no gap, so 13 becomes device1.
		CommandManagement.getResponse("getDeviceList", null, "<getDeviceListResponse>"
				+ "<d><typeId>1</typeId><devId>11</devId><devName>STA11</devName></d>"
				+ "<d><typeId>2</typeId><devId>12</devId><devName>X12</devName></d>"
				+ "<d><typeId>1</typeId><devId>13</devId><devName>STA13</devName></d></getDeviceListResponse>", listener);
		assertEquals(2, success.size());
		assertEquals("11", ((Device) success.get("device0")).getDevId());
		assertEquals("13", ((Device) success.get("device1")).getDevId());
	}

	@Test
	public void anErrorCodeReplyIsAFault() {
		// An errorResponse reaches onRequestFault with its code and message, and nothing from it
		// is placed in the success table.
		CommandManagement.getResponse("setDeviceAttribute", null,
				"<errorResponse><errorCode>302</errorCode><errorMsg>bad token</errorMsg></errorResponse>", listener);
		assertEquals("302 bad token", fault[0]);
		assertNull(success.get("errorCode"));
	}
}
