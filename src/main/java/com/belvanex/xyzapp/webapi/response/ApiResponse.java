/*
 * Base of every reply type, holding the status code and message that Gson reads from retCode and
 * retMessage.
 */
package com.belvanex.xyzapp.webapi.response;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("retCode")
    public int returnCode;

    @SerializedName("retMessage")
    public String returnMessage;

    /**
     * A code of 0 means success, and a reply without retCode also reads as success, since the int
     * stays 0.
     */
    public boolean isSuccess() {
        return returnCode == 0;
    }
}
