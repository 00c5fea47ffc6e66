package com.belvanex.service.upload_log.json_import;

import com.google.a.a.c;

/**
 * Holds the "wlan" object found under reply key "4".
 */
public class XyzWireless {

    @c(a = "wlan")
    public XyzWirelessData xyzWirelessData;

}
