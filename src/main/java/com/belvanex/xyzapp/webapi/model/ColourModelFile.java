/*
 * Describes one colour-model file: stored name, display name, size as text and objUrl link;
 * Serializable, as Java serialization of a Model needs for each element.
 */
package com.belvanex.xyzapp.webapi.model;

public class ColourModelFile implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("filename")
    public String fileName;
    @com.google.gson.annotations.SerializedName("showName")
    public String showName;
    @com.google.gson.annotations.SerializedName("fileSize")
    public String fileSize;
    @com.google.gson.annotations.SerializedName("objUrl")
    public String objUrl;
}
