package com.belvanex.service.upload_log.json_export;

import com.google.a.a.c;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor builds every child object, so callers can fill fields without null checks. Keys
 * "m", "h" and "c" are reused inside the child classes.
 */
public class RootLog {
    @c(a = "m")
    public PrinterLog printerLog;

    @c(a = "h")
    public HostLog hostLog;

    @c(a = "c")
    public List<FilamentLog> filamentLogList;

    @c(a = "uuid")
    public String Universally_Unique_Identifier;

    @c(a = "t")
    public String createTime;

    @c(a = "t1")
    public String slicingStart;

    /**
     * Only slicingStart, createTime and the uuid start as null.
     */
    public RootLog() {
        hostLog = new HostLog();
        printerLog = new PrinterLog();
        filamentLogList = new ArrayList<FilamentLog>();
    }
}
