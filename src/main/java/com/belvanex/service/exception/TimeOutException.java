/*
 * A checked exception carrying only a message; TcpClient.receive throws it when its 15 s deadline
 * passes.
 */
package com.belvanex.service.exception;

public class TimeOutException extends Exception {
    public TimeOutException(String message) {
        super(message);
    }
}
