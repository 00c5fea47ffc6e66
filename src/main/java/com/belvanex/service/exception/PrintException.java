/*
 * A checked exception that carries an ErrorId category together with either a message or a set of
 * integer codes, with one constructor for each case.
 */
package com.belvanex.service.exception;

import java.util.HashSet;

public class PrintException extends Exception {
    public enum ErrorId {
        UNKNOWN_FILE,
        INVALID_PRINTER,
        INVALID_FILAMENT,
        NO_ENOUGH_FILAMENT,
        SEND_FAIL,
        PRINTER_ERROR_CODE
    }

    private HashSet<Integer> mErrorCodes;
    private ErrorId mErrorId;

    public PrintException(ErrorId errorId, String message) {
        super(message);
        mErrorId = errorId;
    }

    /**
     * This constructor sets no message, so getMessage() returns null. Objects built with the
     * message constructor return null from getErrors().
     */
    public PrintException(ErrorId errorId, HashSet<Integer> errorCodes) {
        mErrorId = errorId;
        mErrorCodes = errorCodes;
    }

    public ErrorId getErrorId() {
        return mErrorId;
    }

    /**
     * Returns the caller's set itself, not a copy.
     */
    public HashSet<Integer> getErrors() {
        return mErrorCodes;
    }
}
