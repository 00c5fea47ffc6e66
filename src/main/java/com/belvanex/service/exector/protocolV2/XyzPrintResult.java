/*
 * A print reply that adds a message and a token to the base fields. checkPrinterResponse maps the
 * numeric result onto PrinterResponse by ordinal, so the order of the enum constants must match
 * the printer's codes.
 */
package com.belvanex.service.exector.protocolV2;

import com.google.gson.annotations.SerializedName;

public class XyzPrintResult extends BaseResponse {
	@SerializedName("message")
	public String message;

	@SerializedName("token")
	public String token;

	public enum PrinterResponse {
		OK,
		START_RECEIVE,
		FILE_NOT_SUPPORT,
		EMPTY_FILE,
		FILE_CHECKSUM_ERROR,
		INCORRECT_COMMAND,
		PRINTER_IS_BUSY;

		/**
		 * Cached once, so each lookup avoids the new array that values() returns on every call.
		 */
		private static PrinterResponse[] allValues = values();

		/**
		 * Only results 0 to 6 are valid: result 6 gives PRINTER_IS_BUSY, and 7 or -1 throws the
		 * checked exception.
		 */
		public static PrinterResponse fromOrdinal(int n) throws XyzUnknownPrinterException {
			if (n < 0 || n >= allValues.length) {
				throw new XyzUnknownPrinterException(
					"Printer responded unknown format json."
						+ " result: " + n
				);
			}
			return allValues[n];
		}
	}

	public PrinterResponse checkPrinterResponse() throws XyzUnknownPrinterException {
		return PrinterResponse.fromOrdinal(result);
	}
}
