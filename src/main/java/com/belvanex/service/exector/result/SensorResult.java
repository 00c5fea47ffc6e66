/*
 * Gson target for the sensor JSON in a status reply's s entry. The short keys map to descriptive
 * fields, and the door is a nested object holding a front value.
 */
package com.belvanex.service.exector.result;

import com.google.gson.annotations.SerializedName;

public class SensorResult {
	@SerializedName("fm")
	public String filament;
	@SerializedName("ex")
	public String extruder;
	/**
	 * QueryResult compares this with no, ignoring case, to record an SD card error.
	 */
	@SerializedName("sd")
	public String sdCard;
	@SerializedName("fd")
	public String feeder;
	@SerializedName("dr")
	public Door door;
	@SerializedName("button")
	public String button;
	@SerializedName("buzzer")
	public String buzzer;

	public static class Door {
		public String front;
	}
}
