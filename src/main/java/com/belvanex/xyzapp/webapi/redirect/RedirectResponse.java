/*
 * Carries the redirect target from the "returnURL" key, next to inherited return fields.
 */
package com.belvanex.xyzapp.webapi.redirect;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class RedirectResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("returnURL")
    public String returnUrl;
}
