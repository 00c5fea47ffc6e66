/*
 * Top of the slice log JSON: a list of root entries under key "r", empty by default.
 */
package com.belvanex.service.upload_log.slice_log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SliceLogBase {

    @SerializedName("r")
    public List<SliceRootLog> rootLogList = new ArrayList<SliceRootLog>();

}
