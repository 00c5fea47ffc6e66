/*
 * Wraps one password for a request body, serialized either by Gson through the "password" key or
 * as an org.json JSONObject built by toJson.
 */
package com.belvanex.xyzapp.webapi.member;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRequest {
    @com.google.gson.annotations.SerializedName("password")
    public String password;

    public PasswordRequest(String password) {
        this.password = password;
    }

    /**
     * Uses the same key Gson would; JSONObject.put drops the key when password is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("password", this.password);
        return jsonObject;
    }
}
