// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core.exceptions;

public class ResourceExhaustedException extends IllegalStateException {
    public ResourceExhaustedException() {
    }

    public ResourceExhaustedException(String message) {
        super(message);
    }
}
