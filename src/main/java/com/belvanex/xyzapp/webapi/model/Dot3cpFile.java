/*
 * Describes one dot3cp file entry of a model with stored and display names, size as text and
 * thumbnail name; Model lists these under "dot3cps".
 */
package com.belvanex.xyzapp.webapi.model;

public class Dot3cpFile implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("dot3cpFilename")
    public String dot3cpFilename;
    @com.google.gson.annotations.SerializedName("dot3cpShowName")
    public String dot3cpShowName;
    @com.google.gson.annotations.SerializedName("fileSize")
    public String fileSize;
    @com.google.gson.annotations.SerializedName("thumbnailFilename")
    public String thumbnailFilename;
}
