/*
 * Gson data holder for one model card, the element type of MemberCollectionResponse.modelList;
 * every field is public and read from the JSON key its annotation names, with absent keys left
 * null or 0.
 */
package com.belvanex.xyzapp.webapi.membercollection;

/**
 * A model card of a gallery listing. The artist fields are filled only for models taken from a
 * collection list.
 */
public class MemberModel {
    @com.google.gson.annotations.SerializedName("modelId")
    public String modelId;
    @com.google.gson.annotations.SerializedName("memberId")
    public String memberId;
    @com.google.gson.annotations.SerializedName("modelName")
    public String modelName;
    @com.google.gson.annotations.SerializedName("thumbnailFilename")
    public String thumbnailFilename;
    @com.google.gson.annotations.SerializedName("authorName")
    public String authorName;
    /**
     * Read as a float, so a fractional rate such as 4.5 is kept as it is.
     */
    @com.google.gson.annotations.SerializedName("averageRate")
    public float averageRate;
    @com.google.gson.annotations.SerializedName("viewedTimes")
    public int viewedTimes;
    @com.google.gson.annotations.SerializedName("collectionCount")
    public int collectionCount;
    /**
     * 1 when the signed-in member has collected the model, else 0.
     */
    @com.google.gson.annotations.SerializedName("collectionStatus")
    public int collectionStatus;
    @com.google.gson.annotations.SerializedName("categoryId")
    public int categoryId;
    @com.google.gson.annotations.SerializedName("artistId")
    public String artistId;
    @com.google.gson.annotations.SerializedName("artistName")
    public String artistName;
    @com.google.gson.annotations.SerializedName("createDate")
    public String createDate;
    /**
     * Read as an int, unlike averageRate here and rating in ModelSummary; Gson fails the whole
     * parse on a JSON value with a fraction for this field.
     */
    @com.google.gson.annotations.SerializedName("rating")
    public int rating;
    @com.google.gson.annotations.SerializedName("imageUrl")
    public String imageUrl;
    @com.google.gson.annotations.SerializedName("downloadCount")
    public int downloadCount;
    @com.google.gson.annotations.SerializedName("description")
    public String description;
    @com.google.gson.annotations.SerializedName("sourceType")
    public int sourceType;
}
