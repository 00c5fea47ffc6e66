/*
 * Holds one set of print settings for a model: density, layer height, raft, shell, speed, support
 * and costTime, all raw strings in whatever format the server sends; Model lists these under
 * "xyzmodelConfigs".
 */
package com.belvanex.xyzapp.webapi.model;

public class ModelConfig implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("density")
    public String density;
    @com.google.gson.annotations.SerializedName("layerHeight")
    public String layerHeight;
    @com.google.gson.annotations.SerializedName("raft")
    public String raft;
    @com.google.gson.annotations.SerializedName("shell")
    public String shell;
    @com.google.gson.annotations.SerializedName("speed")
    public String speed;
    @com.google.gson.annotations.SerializedName("support")
    public String support;
    @com.google.gson.annotations.SerializedName("costTime")
    public String costTime;
}
