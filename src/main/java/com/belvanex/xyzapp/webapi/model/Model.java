/*
 * Holds the full record of one model as Gson fills it: identity and author, description, counts,
 * dimensions, score and price, plus lists of stl, dot3w, colour-model and dot3cp files,
 * thumbnails, print configs and tags, and a category. Each nested list element type in this
 * package implements Serializable, so the whole object can pass through Java serialization, which
 * also requires Category to be Serializable. ModelDetailResponse wraps one Model under the "model"
 * key.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.category.Category;

import java.io.Serializable;
import java.util.List;

public class Model implements Serializable {
    @com.google.gson.annotations.SerializedName("modelId")
    public String modelId;
    @com.google.gson.annotations.SerializedName("modelName")
    public String modelName;
    @com.google.gson.annotations.SerializedName("authorName")
    public String authorName;
    /**
     * Float and int fields read 0 when their key is absent.
     */
    @com.google.gson.annotations.SerializedName("averageScore")
    public float averageScore;
    @com.google.gson.annotations.SerializedName("createTime")
    public String createTime;
    @com.google.gson.annotations.SerializedName("description")
    public String description;
    @com.google.gson.annotations.SerializedName("viewedTimes")
    public int viewedTimes;
    @com.google.gson.annotations.SerializedName("collectionCount")
    public int collectionCount;
    /**
     * The key "collectionstatus" is all lower case, unlike the field.
     */
    @com.google.gson.annotations.SerializedName("collectionstatus")
    public int collectionStatus;
    @com.google.gson.annotations.SerializedName("memberId")
    public String memberId;
    /**
     * Height, length and width arrive as strings, so any arithmetic needs parsing first.
     */
    @com.google.gson.annotations.SerializedName("modelHeight")
    public String modelHeight;
    @com.google.gson.annotations.SerializedName("modelLength")
    public String modelLength;
    @com.google.gson.annotations.SerializedName("modelWidth")
    public String modelWidth;
    @com.google.gson.annotations.SerializedName("stls")
    public List<Stl> stls;
    @com.google.gson.annotations.SerializedName("dot3ws")
    public List<Dot3wFile> dot3ws;
    @com.google.gson.annotations.SerializedName("colourModel")
    public List<ColourModelFile> colourModels;
    @com.google.gson.annotations.SerializedName("dot3cps")
    public List<Dot3cpFile> dot3cps;
    @com.google.gson.annotations.SerializedName("thumbnails")
    public List<Thumbnail> thumbnails;
    /**
     * These three keys carry an "xyz" prefix, e.g. "xyzmodelConfigs", that the field names drop.
     */
    @com.google.gson.annotations.SerializedName("xyzcategory")
    public Category category;
    @com.google.gson.annotations.SerializedName("xyzmodelConfigs")
    public List<ModelConfig> modelConfigs;
    @com.google.gson.annotations.SerializedName("xyzmodelTags")
    public List<ModelTag> modelTags;
    @com.google.gson.annotations.SerializedName("price")
    public float price;
}
