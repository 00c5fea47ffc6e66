/*
 * Gson wrapper whose only member, under "wlan", holds the wireless details.
 */
package com.belvanex.service.upload_log.json_import;

import com.google.gson.annotations.SerializedName;

public class XyzWireless {

    @SerializedName("wlan")
    public XyzWirelessData xyzWirelessData;

}
