/*
 * Gson target for the wireless JSON under key 4 of a status reply, nesting WLAN address, MAC,
 * SSID, signal value and channel.
 */
package com.belvanex.service.exector.result;

import com.google.gson.annotations.SerializedName;

public class WirelessResult {
	@SerializedName("wlan")
	public Wlan wlan;

	public class Wlan {
		@SerializedName("ip")
		public String ip;
		@SerializedName("MAC")
		public String MAC;
		@SerializedName("ssid")
		public String ssid;
		@SerializedName("rssiValue")
		public int rssiValue;
		@SerializedName("channel")
		public int channel;
	}
}
