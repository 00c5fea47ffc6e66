/*
 * Gson data holder for one entry of ModelSearchResponse.modelCollectionList; each public field is
 * read from the JSON key its annotation names, with absent keys left null or 0.
 */
package com.belvanex.xyzapp.webapi.modelsearch;

public class ModelSummary {
    @com.google.gson.annotations.SerializedName("artistId")
    public String artistId;
    @com.google.gson.annotations.SerializedName("modelId")
    public String modelId;
    @com.google.gson.annotations.SerializedName("artistName")
    public String artistName;
    @com.google.gson.annotations.SerializedName("modelName")
    public String modelName;
    @com.google.gson.annotations.SerializedName("createDate")
    public String createDate;
    /**
     * A float here, so a fractional rating survives parsing, while MemberModel reads its rating as
     * an int.
     */
    @com.google.gson.annotations.SerializedName("rating")
    public float rating;
    @com.google.gson.annotations.SerializedName("imageUrl")
    public String imageUrl;
    @com.google.gson.annotations.SerializedName("downloadCount")
    public int downloadCount;
    @com.google.gson.annotations.SerializedName("description")
    public String description;
}
