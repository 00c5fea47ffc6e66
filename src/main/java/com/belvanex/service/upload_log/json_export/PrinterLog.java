package com.belvanex.service.upload_log.json_export;

import com.google.a.a.c;

/**
 * Every field is a String, so life times and the error code travel as text. Keys are one or two
 * letters.
 */
public class PrinterLog {

    @c(a = "m")
    public String printerModeName;

    @c(a = "n")
    public String printerSerialNumber;

    @c(a = "nt")
    public String nozzleType;

    @c(a = "ns")
    public String nozzleSerialnumber;

    @c(a = "nl")
    public String nozzleLifeTime;

    @c(a = "w")
    public String printerLifeTime;

    @c(a = "l")
    public String extruderLifeTime;

    @c(a = "v")
    public String firmwareEngineVersion;

    @c(a = "e")
    public String errorCode;

}
