package com.belvanex.xyzapp.webapi.response;

import com.google.a.a.c;

public class ApiResponse {

    @c(a = "retCode")
    public int returnCode;

    @c(a = "retMessage")
    public String returnMessage;

    public boolean isSuccess() {
        return returnCode == 0;
    }
}
