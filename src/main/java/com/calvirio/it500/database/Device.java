/*
 * A serializable device record. Id, name and type come from the constructor; description, battery
 * status, online status and the update number are set later. Online status starts as "1", the
 * other optional fields start as null or 0.
 */
package com.calvirio.it500.database;

import java.io.Serializable;

public class Device implements Serializable{
	/**
	 * A fixed serialVersionUID keeps previously serialized Device objects readable after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = -5225232633725374468L;
	private String devId;
	private String devName;
	private String descName;
	private String typeId;
	private String batteryStatus;
	/**
	 * Read and written through getOnlineStatus and setOnlineStatus. It reports "1" until a setter
	 * call changes it.
	 */
	private String onelineStatus = "1";
	private int fUpdate;
	public Device(String devId, String devName, String typeId) {
		super();
		this.devId = devId;
		this.devName = devName;
		this.typeId = typeId; 
	}
	
	
	public String getOnlineStatus() {
		return onelineStatus;
	}
	public void setOnlineStatus(String onelineStatus) {
		this.onelineStatus = onelineStatus;
	}
	public String getBatteryStatus() {
		return batteryStatus;
	}

	public void setBatteryStatus(String batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	public String getDescName() {
		return descName;
	}

	public void setDescName(String descName) {
		this.descName = descName;
	}

	public int getUpdate() {
		return fUpdate;
	}

	public void setUpdate(int fUpdate) {
		this.fUpdate = fUpdate;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
}
