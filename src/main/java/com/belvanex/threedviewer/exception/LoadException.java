package com.belvanex.threedviewer.exception;

/**
 * A model file could not be loaded. The cause tells why: a cause with the message "Big size." means
 * the file is readable but too large for the memory left; any other cause is a read or parse error.
 */
public class LoadException extends RuntimeException {

    public LoadException(Throwable cause) {
        super(cause);
    }
}
