/*
 * Checked IOException carrying the message for rejected GLB input.
 */
package app.viewer;

import java.io.IOException;

public final class GlbFormatException
extends IOException {
    public GlbFormatException(String message) {
        super(message);
    }
}
