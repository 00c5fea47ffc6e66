/*
 * Four slice log timestamps kept as strings under keys t1 to t4; unset ones stay null.
 */
package com.belvanex.service.upload_log.slice_log;

import com.google.gson.annotations.SerializedName;

public class SliceTime {


    @SerializedName("t1")
    public String slicing_start;

    @SerializedName("t2")
    public String slicing_finish;

    @SerializedName("t3")
    public String send_job_finish;

    @SerializedName("t4")
    public String slicing_cancel;
}
