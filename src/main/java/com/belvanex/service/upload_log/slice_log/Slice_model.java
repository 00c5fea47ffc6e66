/*
 * Model details of a slice log entry mapped to short JSON keys; unset numeric fields stay zero,
 * which Gson writes as 0, while unset strings stay null.
 */
package com.belvanex.service.upload_log.slice_log;

import com.google.gson.annotations.SerializedName;

public class Slice_model {


    @SerializedName("me")
    public long member_id;

    @SerializedName("mo")
    public long model_id;

    @SerializedName("fn")
    public String file_name;

    @SerializedName("fs")
    public int file_size;

    @SerializedName("ca")
    public String category_id;

    @SerializedName("mo_di")
    public String model_dimension;

    @SerializedName("la")
    public float layer;

    @SerializedName("fa")
    public int faces;

    @SerializedName("gs")
    public int gcode_size;

}
