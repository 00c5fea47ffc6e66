/*
 * Wraps a single Model from the "model" key next to the inherited return fields.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class ModelDetailResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("model")
    public Model model;
}
