package com.belvanex.xyzapp.webapi.membercollection;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

/**
 * One page of a gallery listing. totalCount is the count of all matching models, not of this page.
 */
public class MemberCollectionResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("modelList")
    public List<MemberModel> modelList;
    @com.google.gson.annotations.SerializedName("totalCount")
    public int totalCount;
}
