/*
 * Adds no fields; its content is limited to what ApiResponse declares.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class ModelResponse extends ApiResponse {
}
