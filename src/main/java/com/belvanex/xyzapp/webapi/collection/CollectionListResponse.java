package com.belvanex.xyzapp.webapi.collection;

import com.google.a.a.c;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class CollectionListResponse extends ApiResponse{

    @c(a = "collectionList")
    public List<CollectionItem> collectionList;
}
