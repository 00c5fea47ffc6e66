/*
 * Declares nothing beyond ApiResponse, so only its fields are parsed.
 */
package com.belvanex.xyzapp.webapi.redirect;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class RedirectBaseResponse extends ApiResponse {
}
