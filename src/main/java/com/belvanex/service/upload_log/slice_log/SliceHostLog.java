/*
 * Gson data holder for host details in a slice log entry; each String field maps to the short JSON
 * key in its SerializedName annotation.
 */
package com.belvanex.service.upload_log.slice_log;

import com.google.gson.annotations.SerializedName;

public class SliceHostLog {

    @SerializedName("h")
    public String host;

    @SerializedName("m")
    public String hostModel;

    @SerializedName("uuid")
    public String Universally_Unique_Identifier;

    @SerializedName("v")
    public String hostVersion;

    @SerializedName("w")
    public String softwareVersion;

    @SerializedName("st")
    public String sw_type;


}
