// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException() {
    }

    public NotYetAvailableException(String message) {
        super(message);
    }
}
