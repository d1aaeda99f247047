// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core.exceptions;

public class NotTrackingException extends IllegalStateException {
    public NotTrackingException() {
    }

    public NotTrackingException(String message) {
        super(message);
    }
}
