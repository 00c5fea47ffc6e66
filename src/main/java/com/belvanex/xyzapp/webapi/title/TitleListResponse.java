/*
 * Holds a title list and redefines success as having at least one title, regardless of the
 * server's return code.
 */
package com.belvanex.xyzapp.webapi.title;

import com.google.gson.annotations.SerializedName;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class TitleListResponse extends ApiResponse {
    @SerializedName("titles")
    public List<Title> titles;

    /**
     * With titles null or empty this returns false and leaves returnCode as it was; otherwise it
     * sets returnCode to 0, e.g. 500 becomes 0, so later reads see 0.
     */
    @Override
    public boolean isSuccess() {
        if (titles != null && titles.size() > 0) {
            returnCode = 0; // a non-empty title list counts as success
            return true;
        }
        return false;
    }
}
