/*
 * Holds one filament's color, model, serial, manufacture date and lengths as strings; Gson writes
 * each field under the short key in its @SerializedName.
 */
package com.belvanex.service.upload_log.json_export;

import com.google.gson.annotations.SerializedName;

public class FilamentLog {
    @SerializedName("c")
    public String filamentColor;

    @SerializedName("m")
    public String filamentModel;

    @SerializedName("n")
    public String filamentSerialNumber;

    @SerializedName("d")
    public String manufactureDate;

    @SerializedName("r")
    public String remainingFilamentLength;

    @SerializedName("t")
    public String totalFilamentLength;
}
