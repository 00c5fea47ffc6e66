/*
 * Web API reply adding one string field, read from the JSON key "data".
 */
package com.belvanex.service.webapi.json;

import com.google.gson.annotations.SerializedName;
import com.belvanex.service.webapi.BaseJsonResponse;

public class data  extends BaseJsonResponse {

    @SerializedName("data")
    public String data;
}
