package com.belvanex.service.upload_log.json_import;

import com.google.a.a.c;

/**
 * channel and rssiValue are ints; the other values stay strings.
 */
public class XyzWirelessData {

    @c(a = "ssid")
    public String ssid;

    @c(a = "channel")
    public int channel;

    @c(a = "ip")
    public String ip;

    @c(a = "MAC")
    public String MAC;

    @c(a = "rssiValue")
    public int rssiValue;
}
