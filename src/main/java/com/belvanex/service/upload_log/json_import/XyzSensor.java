/*
 * Gson target for the JSON sensor value of a status reply: each member is a string under a short
 * key, with the door states nested under "dr" as XyzSensorDoor.
 */
package com.belvanex.service.upload_log.json_import;

import com.google.gson.annotations.SerializedName;

public class XyzSensor {
    @SerializedName("fm")
    public String filament;
    @SerializedName("of")
    public String openFilament;

    @SerializedName("buzzer")
    public String buzzer;

    @SerializedName("sd")
    public String sdCard;

    @SerializedName("eh")
    public String engraver;

    @SerializedName("button")
    public String button;

    @SerializedName("fd")
    public String feeder;

    @SerializedName("dr")
    public XyzSensorDoor xyzSensorDoor;

}
