/*
 * Holds the host, its model and version, the software version and the software type as strings,
 * each written by Gson under its short @SerializedName key.
 */
package com.belvanex.service.upload_log.json_export;

import com.google.gson.annotations.SerializedName;

public class HostLog {
    @SerializedName("h")
    public String host;

    @SerializedName("m")
    public String hostModel;

    @SerializedName("v")
    public String hostVersion;

    @SerializedName("w")
    public String softwareVersion;

    @SerializedName("st")
    public String sw_type;
}
