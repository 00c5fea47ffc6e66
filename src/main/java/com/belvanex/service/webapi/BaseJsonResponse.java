/*
 * Common reply fields from the web API, retCode and retMessage, where succeed() is true only when
 * retCode equals 0.
 */
package com.belvanex.service.webapi;

import com.google.gson.annotations.SerializedName;

/*
 * Json response base class from Web API.
 */
public class BaseJsonResponse {
	public static final int RETURN_CODE_SUCCESS = 0;

	@SerializedName("retCode")
	public int responseCode;

	@SerializedName("retMessage")
	public String responseMessage;

	public boolean succeed() { return responseCode == RETURN_CODE_SUCCESS; }
}
