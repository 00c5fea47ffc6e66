/*
 * Describes one dot3w file entry of a model, with download and purchase flags and a header string.
 */
package com.belvanex.xyzapp.webapi.model;

public class Dot3wFile implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("dot3wFilename")
    public String dot3wFilename;
    /**
     * The JSON key is "dot3wShowname" with a lower-case n, unlike the field name.
     */
    @com.google.gson.annotations.SerializedName("dot3wShowname")
    public String dot3wShowName;
    @com.google.gson.annotations.SerializedName("fileSize")
    public String fileSize;
    @com.google.gson.annotations.SerializedName("thumbnailFilename")
    public String thumbnailFilename;
    /**
     * These three flags are ints, not booleans; Gson fills them from numeric JSON values and
     * leaves 0 when a key is absent.
     */
    @com.google.gson.annotations.SerializedName("isReadyDownload")
    public int readyToDownload;
    @com.google.gson.annotations.SerializedName("isPurchased")
    public int purchased;
    @com.google.gson.annotations.SerializedName("isFullPackage")
    public int fullPackage;
    @com.google.gson.annotations.SerializedName("fileHeader")
    public String fileHeader;
}
