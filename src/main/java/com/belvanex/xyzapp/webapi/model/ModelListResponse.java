/*
 * Declares no fields; parsed content comes only from ApiResponse.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class ModelListResponse extends ApiResponse {
}
