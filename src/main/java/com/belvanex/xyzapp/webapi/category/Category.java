/*
 * Serializable Gson model of one category with its id, name and model count; a count absent from
 * the JSON reads as 0.
 */
package com.belvanex.xyzapp.webapi.category;

import com.google.gson.annotations.SerializedName;

public class Category implements java.io.Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("categoryName")
    private String categoryName;

    @SerializedName("modelCount")
    public int modelCount;

    public String getCategoryName(){
        return categoryName;
    }

    /**
     * Boxes the primitive int, so the result is never null.
     */
    public Integer getModelCount(){
        return modelCount;
    }
}
