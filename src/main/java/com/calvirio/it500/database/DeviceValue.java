package com.calvirio.it500.database;

/**
 * One attribute of a device as the server reports it.
 */
public class DeviceValue {
	private String name;
	private String value;
	private String updTime;

	public DeviceValue(String name, String value, String updTime) {
		this.name = name;
		this.value = value;
		this.updTime = updTime;
	}

	public String getValue() {
		return value;
	}

	public String getUpdTime() {
		return updTime;
	}
}
