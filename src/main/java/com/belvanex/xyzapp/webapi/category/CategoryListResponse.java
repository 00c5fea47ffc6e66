/*
 * Gson target for a category reply: ApiResponse status fields plus the categoryList array.
 */
package com.belvanex.xyzapp.webapi.category;

import com.google.gson.annotations.SerializedName;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class CategoryListResponse extends ApiResponse {

    @SerializedName("categoryList")
    public List<Category> categoryList;

}
