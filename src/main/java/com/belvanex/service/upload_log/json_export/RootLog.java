/*
 * Groups one printer record, one host record and a list of filament records with a UUID, creation
 * time and slicing start, all written by Gson under short keys.
 */
package com.belvanex.service.upload_log.json_export;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RootLog {
    @SerializedName("m")
    public PrinterLog printerLog;

    @SerializedName("h")
    public HostLog hostLog;

    @SerializedName("c")
    public List<FilamentLog> filamentLogList;

    @SerializedName("uuid")
    public String Universally_Unique_Identifier;

    @SerializedName("t")
    public String createTime;

    @SerializedName("t1")
    public String slicingStart;

    /**
     * The sub-objects and the list start out empty rather than null, so nested fields can be set
     * right away.
     */
    public RootLog() {
        hostLog = new HostLog();
        printerLog = new PrinterLog();
        filamentLogList = new ArrayList<FilamentLog>();
    }
}
