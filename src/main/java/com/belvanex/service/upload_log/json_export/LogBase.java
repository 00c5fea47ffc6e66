/*
 * Top-level export object: Gson writes its list of RootLog entries under key "r", and the list
 * starts out empty.
 */
package com.belvanex.service.upload_log.json_export;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LogBase {
    @SerializedName("r")
    public List<RootLog> rootLogList = new ArrayList<>();

}
