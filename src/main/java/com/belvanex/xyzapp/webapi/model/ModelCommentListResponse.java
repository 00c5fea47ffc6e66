/*
 * Carries a model's comments, each with nested replies, from the "modelCommentList" key.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class ModelCommentListResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("modelCommentList")
    public List<ModelComment> modelCommentList;
}
