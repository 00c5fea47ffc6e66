package com.belvanex.xyzapp.webapi.category;

import com.google.a.a.c;

public class Category {

    @c(a = "id")
    public int id;

    @c(a = "categoryName")
    private String categoryName;

    @c(a = "modelCount")
    public int modelCount;

    public String getCategoryName(){
        return categoryName;
    }

    public Integer getModelCount(){
        return modelCount;
    }
}
