/*
 * Gson target for a banner reply: retCode and retMessage plus banner images grouped as a list of
 * lists.
 */
package com.belvanex.xyzapp.webapi.banner2;

import com.google.gson.annotations.SerializedName;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class BannerListResponse extends ApiResponse {

    @SerializedName("bannerImageList")
    public List<List<BannerImage>> bannerImageList;

}
