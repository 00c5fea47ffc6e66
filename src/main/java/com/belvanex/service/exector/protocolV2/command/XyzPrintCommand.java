/*
 * Print request that announces a file by name and length. It is serialized with command code 0x01,
 * and the length goes under the JSON key fileLen.
 */
package com.belvanex.service.exector.protocolV2.command;

import com.google.gson.annotations.SerializedName;

public class XyzPrintCommand extends BaseBelvaNexCommand {
	@SerializedName("fileName")
	public String fileName;

	@SerializedName("fileLen")
	public int fileLength;

	public XyzPrintCommand(String fileName, int fileLength) {
		super(0x01);
		this.fileName = fileName;
		this.fileLength = fileLength;
	}
}
