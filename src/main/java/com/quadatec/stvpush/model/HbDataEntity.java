/*
 * Stores one learned heartbeat gap per network type. HeartbeatHelper saves successInterval in
 * seconds with a millisecond save time and reads it back after a network change.
 */
package com.quadatec.stvpush.model;

public class HbDataEntity {
	private String networkType;
	private int hbInterval;
	private long timetimeStamp;
	public String getNetworkType() {
		return networkType;
	}
	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	public int getHbInterval() {
		return hbInterval;
	}
	public void setHbInterval(int hbInterval) {
		this.hbInterval = hbInterval;
	}
	public long getTimetimeStamp() {
		return timetimeStamp;
	}
	public void setTimetimeStamp(long timetimeStamp) {
		this.timetimeStamp = timetimeStamp;
	}
	
	
}
