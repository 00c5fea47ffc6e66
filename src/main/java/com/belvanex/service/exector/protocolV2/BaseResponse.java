/*
 * Gson-mapped base for printer replies, holding the command and result codes every reply shares.
 */
package com.belvanex.service.exector.protocolV2;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse {
	@SerializedName("command")
	public int command;

	@SerializedName("result")
	public int result;
}
