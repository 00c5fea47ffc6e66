/*
 * Describes one STL file entry of a model: stored name, display name, size as text and thumbnail
 * name; Model lists these under "stls".
 */
package com.belvanex.xyzapp.webapi.model;

public class Stl implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("stlFilename")
    public String stlFilename;
    @com.google.gson.annotations.SerializedName("fileSize")
    public String fileSize;
    @com.google.gson.annotations.SerializedName("thumbnailFilename")
    public String thumbnailFilename;
    @com.google.gson.annotations.SerializedName("stlShowName")
    public String stlShowName;
}
