package com.belvanex.xyzapp.webapi.banner;

import com.google.a.a.c;

public class Banner {

    @c(a = "imageFile")
    public String imageFile;

    @c(a = "endDatetime")
    public String endDatetime;

    @c(a = "subbanner")
    public String subbanner;

}
