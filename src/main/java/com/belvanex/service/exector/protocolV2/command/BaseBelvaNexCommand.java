/*
 * Gson-serialized base for outgoing commands, where each subclass fixes its numeric command code
 * through the protected constructor.
 */
package com.belvanex.service.exector.protocolV2.command;

import com.google.gson.annotations.SerializedName;

public abstract class BaseBelvaNexCommand {
	@SerializedName("command")
	public int command;

	protected BaseBelvaNexCommand(int command) {
		this.command = command;
	}
}
