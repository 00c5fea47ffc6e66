/*
 * Carries a model's rating as a float from "rating", 0.0 when absent.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class ModelRatingResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("rating")
    public float rating;
}
