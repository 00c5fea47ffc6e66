/*
 * Holds one printer's model and serial, the nozzle type, serial and life time, the printer and
 * extruder life times, the firmware engine version and an error code, all as strings that Gson
 * writes under short keys.
 */
package com.belvanex.service.upload_log.json_export;

import com.google.gson.annotations.SerializedName;

public class PrinterLog {

    @SerializedName("m")
    public String printerModeName;

    @SerializedName("n")
    public String printerSerialNumber;

    @SerializedName("nt")
    public String nozzleType;

    @SerializedName("ns")
    public String nozzleSerialnumber;

    @SerializedName("nl")
    public String nozzleLifeTime;

    @SerializedName("w")
    public String printerLifeTime;

    @SerializedName("l")
    public String extruderLifeTime;

    @SerializedName("v")
    public String firmwareEngineVersion;

    @SerializedName("e")
    public String errorCode;

}
