/*
 * Holds the two thumbnail file names of one model image, from the "thumbnailFilename" and
 * "thumbnailFilenameSs" keys.
 */
package com.belvanex.xyzapp.webapi.model;

public class Thumbnail implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("thumbnailFilename")
    public String thumbnailFilename;
    @com.google.gson.annotations.SerializedName("thumbnailFilenameSs")
    public String thumbnailFilenameSs;
}
