/*
 * Exposes the server's returnMessage from a generic reply through a plain getter.
 */
package com.belvanex.xyzapp.webapi.auth;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class ResponseMessage extends ApiResponse {

    public String getMessage() {
        return returnMessage;
    }
}
