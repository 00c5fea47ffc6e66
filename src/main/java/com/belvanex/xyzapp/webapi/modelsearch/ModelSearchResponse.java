package com.belvanex.xyzapp.webapi.modelsearch;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

/**
 * One page of the models in a member's collection folder.
 */
public class ModelSearchResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("modelCollectionList")
    public List<ModelSummary> modelCollectionList;
    @com.google.gson.annotations.SerializedName("totalCount")
    public int totalCount;
}
