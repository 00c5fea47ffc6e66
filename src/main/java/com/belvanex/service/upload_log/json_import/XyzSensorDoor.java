/*
 * Gson target for the nested door states, held as strings under "top", "back" and "front".
 */
package com.belvanex.service.upload_log.json_import;

import com.google.gson.annotations.SerializedName;

public class XyzSensorDoor {
    @SerializedName("top")
    public String topDoor;

    @SerializedName("back")
    public String BackDoor;

    @SerializedName("front")
    public String FrontDoor;

}
