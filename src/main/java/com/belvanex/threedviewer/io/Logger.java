/*
 * Accepts log calls and discards them; both methods have empty bodies.
 */
package com.belvanex.threedviewer.io;

public class Logger {
    public static void log(String message) {
    }

    public static void logf(Class<?> cls, String message, Object... args) {
    }
}
