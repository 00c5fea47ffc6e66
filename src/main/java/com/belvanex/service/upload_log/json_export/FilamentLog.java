package com.belvanex.service.upload_log.json_export;

import com.google.a.a.c;

/**
 * Lengths and the manufacture date are kept as strings, not numbers; every key is a single letter.
 */
public class FilamentLog {
    @c(a = "c")
    public String filamentColor;

    @c(a = "m")
    public String filamentModel;

    @c(a = "n")
    public String filamentSerialNumber;

    @c(a = "d")
    public String manufactureDate;

    @c(a = "r")
    public String remainingFilamentLength;

    @c(a = "t")
    public String totalFilamentLength;
}
