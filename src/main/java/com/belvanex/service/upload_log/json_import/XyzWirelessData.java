/*
 * Gson target for the wireless details: SSID, channel, IP, MAC and signal value; int members
 * absent from the JSON stay 0.
 */
package com.belvanex.service.upload_log.json_import;

import com.google.gson.annotations.SerializedName;

public class XyzWirelessData {

    @SerializedName("ssid")
    public String ssid;

    @SerializedName("channel")
    public int channel;

    @SerializedName("ip")
    public String ip;

    @SerializedName("MAC")
    public String MAC;

    @SerializedName("rssiValue")
    public int rssiValue;
}
