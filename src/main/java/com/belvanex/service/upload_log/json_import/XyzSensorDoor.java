package com.belvanex.service.upload_log.json_import;

import com.google.a.a.c;

/**
 * Door states are strings; parseData treats "on" as open.
 */
public class XyzSensorDoor {
    @c(a = "top")
    public String topDoor;

    @c(a = "back")
    public String BackDoor;

    @c(a = "front")
    public String FrontDoor;

}
