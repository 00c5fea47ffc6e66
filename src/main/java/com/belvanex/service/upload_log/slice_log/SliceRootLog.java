/*
 * Slice log entry grouping time, host and model sections; each starts as an empty instance rather
 * than null.
 */
package com.belvanex.service.upload_log.slice_log;

import com.google.gson.annotations.SerializedName;

public class SliceRootLog {

    @SerializedName("t")
    public SliceTime sliceTime =new SliceTime();

    @SerializedName("h")
    public SliceHostLog sliceHostLog = new SliceHostLog();

    @SerializedName("m")
    public Slice_model slice_model = new Slice_model();

}
