package com.belvanex.service.upload_log.json_import;

import com.google.a.a.c;

/**
 * Values are strings that parseData compares with "on", "yes" or "1". "dr" is a nested object.
 */
public class XyzSensor {
    @c(a = "fm")
    public String filament;
    @c(a = "of")
    public String of;

    @c(a = "buzzer")
    public String buzzer;

    @c(a = "sd")
    public String sdCard;

    @c(a = "eh")
    public String eh;

    @c(a = "button")
    public String button;

    @c(a = "fd")
    public String feeder;

    @c(a = "dr")
    public XyzSensorDoor xyzSensorDoor;

}
