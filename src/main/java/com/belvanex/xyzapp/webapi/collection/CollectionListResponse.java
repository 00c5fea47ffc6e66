/*
 * Gson target for a collection reply: ApiResponse status fields plus the collectionList array of
 * entries.
 */
package com.belvanex.xyzapp.webapi.collection;

import com.google.gson.annotations.SerializedName;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class CollectionListResponse extends ApiResponse{

    @SerializedName("collectionList")
    public List<CollectionItem> collectionList;
}
