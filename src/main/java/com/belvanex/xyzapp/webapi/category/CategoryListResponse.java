package com.belvanex.xyzapp.webapi.category;

import com.google.a.a.c;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class CategoryListResponse extends ApiResponse {

    @c(a = "categoryList")
    public List<Category> categoryList;

}
