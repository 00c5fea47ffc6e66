/*
 * Checked exception thrown when a reply's result code matches no known printer response.
 */
package com.belvanex.service.exector.protocolV2;

public class XyzUnknownPrinterException extends Exception {
	public XyzUnknownPrinterException(String message) {
		super(message);
	}
}
