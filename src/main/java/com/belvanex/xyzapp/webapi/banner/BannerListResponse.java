package com.belvanex.xyzapp.webapi.banner;

import com.google.a.a.c;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class BannerListResponse extends ApiResponse {

    @c(a = "bannerImageList")
    public List<List<Banner>> bannerImageList;

}
